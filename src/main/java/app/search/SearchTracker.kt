/*
 * Records search analytics: each track method builds one usage event in the search category, fills
 * its fields from the arguments and submits it. trackReceiveResults also copies some of the same
 * values onto an optional performance trace as string attributes and then stops that trace. The
 * object also holds an event bus of search states (idle, loading, or results paired with their
 * query), reached through stateSubjectValue. It also holds a map from feed type constants to short
 * labels.
 */
package app.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent
import app.rx.EventBus

object SearchTracker {
    /**
     * Private, so other code reaches the bus only through stateSubjectValue; that getter returns
     * this same instance, so every caller shares one stream.
     */
    private val stateSubject: EventBus<SearchState> = EventBus()
    val stateSubjectValue: EventBus<SearchState>
        get() = stateSubject
    /**
     * Maps a SearchResultItem feed type constant to a lowercase label, for example FEED_TYPE_TOPIC
     * to "topic"; a lookup of any other feed type returns null.
     */
    val feedTypeLabels = hashMapOf<String, String>(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
            )
    /**
     * States carried on the bus; only ResultsState holds data, namely the result list and the
     * query that produced it.
     */
    sealed class SearchState {
        class IdleState() : SearchState()

        class LoadingState() : SearchState()

        class ResultsState(val searchResultItems: List<SearchResultItem>, val query: String) : SearchState()
    }

    fun trackEnterBar() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit()
    }

    /**
     * userInput is stored under item_why and searchType under item_type; the numeric arguments are
     * stored exactly as given.
     */
    fun trackReceiveResults(searchTerm: String, userInput: String, numberItems: Int, searchType: String, topResultOffered: Int, navFrom: String, timeSpent: Long, success: Int, trace: Trace?) {
        val event = UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.number_items, numberItems)
        event.set(UsageEvent.CommonEventData.item_type, searchType)
        event.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.set(UsageEvent.CommonEventData.success, success)
        event.submit()

        // The trace is optional; when present it gets a subset of the event's fields as strings,
        // with numbers converted by toString (12 becomes "12"), and is stopped after the event has
        // been submitted.
        trace?.let {
            trace.putAttribute("search_term", searchTerm)
            trace.putAttribute("search_type", searchType)
            trace.putAttribute("number_items", numberItems.toString())
            trace.putAttribute("nav_from", navFrom)
            trace.putAttribute("success", success.toString())
            trace.stop()
        }
    }

    /**
     * searchTerm and userInput may be null and are passed unchanged to the event fields.
     */
    fun trackInteract(searchTerm: String?, userInput: String?, type: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, type)
        event.submit()
    }

    /**
     * The type and section_id fields come from the chosen result's feedType and remoteid rather
     * than from separate arguments, while itemId is stored under item_id.
     */
    fun trackNavigate(searchTerm: String, userInput: String, itemId: Int, item: SearchResultItem, topResultSelected: Int, navFrom: String, timeSpent: Long) {
        val event = UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, item.feedType)
        event.set(UsageEvent.CommonEventData.item_id, itemId)
        event.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        event.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.submit()
    }

}
