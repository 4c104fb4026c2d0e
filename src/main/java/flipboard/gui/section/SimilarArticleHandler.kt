/*
 * Waits a configured delay, fetches related stories for a feed item's section link, and hands the
 * first story that is neither hidden by the user nor already in the section to the insert callback
 * on the main thread. Only one request is pending at a time: a new request disposes the previous
 * one, and doFinally clears the reference when the stream ends.
 */
package flipboard.gui.section

import actions.NativeAdHelper
import settings.ButtonSettings
import flipboard.json.JsonIterator
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.common.isNotEmptyCollection
import flipboard.toolbox.mapNotNull
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import observers.ObserverAdapter
import okhttp3.ResponseBody
import java.util.concurrent.TimeUnit

class SimilarArticleHandler(private val section: Section, private val articleInsertHandler: (FeedItem) -> Unit) {

    /**
     * Holds the similar items this handler inserted; a request triggered by one of them is
     * skipped, so inserted items don't set off further insertions.
     */
    private val handledItems = hashSetOf<FeedItem>()
    private var pendingSubscription: Disposable? = null
    private val logger: FlipLog = FlipLog.create(SimilarArticleHandler::class.java.simpleName)

    fun clearHandled() {
        handledItems.clear()
    }

    /**
     * Disposal happens only when the section is destroyed; with false the pending request keeps
     * running.
     */
    fun cancel(isSectionDestroyed: Boolean) {
        if (isSectionDestroyed) {
            logger.d("Canceling similar article insertion")
            pendingSubscription?.dispose()
        }
    }

    /**
     * AMP items match on sourceAMPURL, others on sourceURL; both the top-level and flattened lists
     * are checked because inserted items are only added to the flattened list.
     */
    private fun isAlreadyInSection(item: FeedItem): Boolean {
        return if (item.isAMP) {
            section.getItems().firstOrNull { it.sourceAMPURL == item.sourceAMPURL } != null
                    || section.getFlattenedItems().firstOrNull { it.sourceAMPURL == item.sourceAMPURL } != null
        } else {
            section.getItems().firstOrNull { it.sourceURL == item.sourceURL } != null
                    || section.getFlattenedItems().firstOrNull { it.sourceURL == item.sourceURL } != null
        }
    }

    fun requestSimilarArticles(feedItem: FeedItem) {
        val sectionLinkRemoteId = feedItem.moreStoriesUserSectionLink?.remoteid

        if (sectionLinkRemoteId.isNullOrEmpty()) {
            logger.d("No provided section links to retrieve similar stories.")
            return
        }

        // A negative delay means no similar articles are requested
        val interval = ButtonSettings.similarArticlesDelay()
        if (interval < 0) {
            return
        }

        if (isHandled(feedItem)) {
            return
        }

        // Disposing first keeps at most one delayed fetch alive, so a second trigger within the
        // delay cancels the first.
        pendingSubscription?.dispose()
        // With a delay of 5 the fetch starts 5 seconds after this call; if every fetched story is
        // filtered out, mapNotNull emits nothing and no item is inserted.
        pendingSubscription = Observable.just(sectionLinkRemoteId)
                .delay(interval, TimeUnit.SECONDS)
                .flatMap { getSimilarArticles(it) }
                .mapNotNull { items ->
                    items.filter { item -> !FlipboardManager.instance.user.isItemHidden(item, true) && !isAlreadyInSection(item) }
                            .firstOrNull()
                }
                .observeOnMainThread()
                .doOnNext(::insertSimilarItem)
                .doFinally { clearSubscription() }
                .subscribeWith(ObserverAdapter())
    }

    /**
     * Each non-empty group in the streamed response becomes one list emission, so a response with
     * two groups can lead to two insertions.
     */
    private fun getSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        return FlipboardManager.instance.flapClient.api.getRelatedStories(remoteId)
                .subscribeOnIo()
                .flatMap(::parseFeedItems)
                .filter(::isNonEmptyGroup)
                .map(::extractItems)
    }

    private fun isNonEmptyGroup(it: FeedItem) = it.isGroup && isNotEmptyCollection(it.items)

    private fun isHandled(item: FeedItem): Boolean = handledItems.contains(item)

    private fun clearSubscription() {
        pendingSubscription = null
    }

    /**
     * Before inserting, adds the item's domain to the "source_domains" key-value list of the
     * section's DFP ad unit when ad hints and kvs exist, e.g. ["a.com"] plus "b.com" gives
     * ["a.com", "b.com"], while "a.com" leaves it unchanged.
     */
    private fun insertSimilarItem(similarFeedItem: FeedItem) {
        similarFeedItem.sourceDomain?.let { domain ->
            section.meta.adHints?.let {
                NativeAdHelper.findDfpAdUnit(it)?.let { dfpAdUnit ->
                    (dfpAdUnit.kvs ?: return@let).run {
                        val sourceDomains = (get("source_domains") as? List<Any?> ?: mutableListOf()).run {
                            if (domain !in this) {
                                this + domain
                            } else {
                                this
                            }
                        }
                        // The ad unit gets a new map holding the updated list instead of the
                        // existing map being changed in place.
                        dfpAdUnit.kvs = toMutableMap().apply { put("source_domains", sourceDomains) }
                    }
                }
            }
        }

        logger.d("Attempting to insert similar feed item: ${similarFeedItem.title}")
        articleInsertHandler(similarFeedItem)
        handledItems += similarFeedItem
        // Recording the item here lets isAlreadyInSection reject the same story on later requests.
        section.getFlattenedItems().add(similarFeedItem)
    }

    companion object {
        private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
            return Observable.fromIterable(
                    JsonIterator.readAll(JsonUtils
                            .fromJsonStreaming(responseBody.byteStream(), FeedItem::class.java))
            )
        }

        private fun extractItems(feedItem: FeedItem): List<FeedItem> = feedItem.items
    }

}
