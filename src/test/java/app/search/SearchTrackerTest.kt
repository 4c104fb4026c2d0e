/*
 * Checks the usage events SearchTracker submits, as captured by RecordingUsage installed on the
 * application. It covers navigating to a result and receiving results, plus the attributes set on
 * an optional performance trace.
 */
package app.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.RecordingUsage
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTrackerTest {
    private val submitted = RecordingUsage.install(RuntimeEnvironment.getApplication())

    @Test
    fun navigatingToAResultReportsItsFeedTypeAndRemoteId() {
        val item = SearchResultItem().apply {
            feedType = SearchResultItem.FEED_TYPE_MAGAZINE
            remoteid = "flipboard/magazine%2F42"
        }
        // The arguments land in the event data as follows: the result's feed type becomes type and
        // its remote id becomes section_id; 3 becomes item_id, "ca" becomes item_why and 900
        // becomes time_spent.
        SearchTracker.trackNavigate("cats", "ca", 3, item, 1, "search_bar", 900L)
        val event = submitted.single()
        assertEquals(UsageEvent.EventAction.navigate, event.action)
        assertEquals(UsageEvent.EventCategory.search, event.category)
        assertEquals("magazine", event.data["type"])
        assertEquals("flipboard/magazine%2F42", event.data["section_id"])
        assertEquals(3, event.data["item_id"])
        assertEquals("ca", event.data["item_why"])
        assertEquals(900L, event.data["time_spent"])
    }

    @Test
    fun receivedResultsAreReportedWithOrWithoutATraceAndTheTraceIsClosedWithStringCounts() {
        // With no trace, the event is still submitted and carries the result count.
        SearchTracker.trackReceiveResults("cats", "cat", 12, "all", 1, "search_bar", 50L, 1, null)
        assertEquals(12, submitted.single().data["number_items"])

        val trace = Trace("search")
        SearchTracker.trackReceiveResults("dogs", "dog", 0, "topic", 0, "search_bar", 50L, 0, trace)
        assertEquals(2, submitted.size)
        assertEquals("dogs", trace.getAttribute("search_term"))
        // Trace attributes are strings, so the zero count and success read back as the text "0".
        assertEquals("0", trace.getAttribute("number_items"))
        assertEquals("0", trace.getAttribute("success"))
    }
}
