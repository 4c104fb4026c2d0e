package flipboard.service

import android.util.ArrayMap
import android.util.Log
import app.common.subscribeOnIo
import flipboard.gui.section.Group
import flipboard.json.JsonUtils
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import observers.ObserverAdapter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/*
 * Fetches the activity of feed items, keeps track of the ids that are being fetched and caches the
 * latest results so they can be delivered when there is no usable connection.
 */
class ActivityFetcher
{
    // ids whose activity is currently being fetched
    private val requested = ConcurrentHashMap<String, String>()

    // holds up to 1000 serialized activity items, the least recently used are dropped first
    private val cache = Collections.synchronizedMap(LruStringMap())

    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        val needed = ArrayList<String>()
        for (it in ids) {
            if (it.contains("synthetic")) {
                continue
            }

            // only ids that are not already being fetched are requested
            if (requested.putIfAbsent(it, it) == null) {
                needed.add(it)
            }
        }

        // The main logger uses the bare default tag; any other logger gets its name appended.
        val tag = if (log === FlipLog.mainLogger) FlipLog.getDefaultTag() else FlipLog.getDefaultTag() + ": " + log.name

        if (log.isLoggingEnabled) {
            Log.d(tag, "${needed.size} of ${ids.size} ids need fetching")
        }

        // Every id was skipped or already claimed, so the callback still runs, but with an empty
        // list.
        if (needed.isEmpty()) {
            onFetchSuccess(CommentaryResult().apply {
                items = emptyList()
            })
        } else {
            val fm = FlipboardManager.instance

            if (!fm.networkMonitor.isConnected) {
                // The claims are released at once so that a later call can request these ids
                // again.
                requested.keys.removeAll(needed) // remove the keys because the net isn't up
                if (log.isLoggingEnabled) {
                    Log.d(tag, "not fetching activity for ${needed.size} items, no connection")
                }
                deliverCached(needed, onFetchSuccess)
            } else if (fm.networkMonitor.isCellular) {
                // The claims are released here too, since nothing is fetched on cellular.
                requested.keys.removeAll(needed) // remove the keys because nothing is fetched without wifi
                if (log.isLoggingEnabled) {
                    Log.d(tag, "not fetching activity for ${needed.size} items, no wifi")
                }
                deliverCached(needed, onFetchSuccess)
            } else {
                if (log.isLoggingEnabled) {
                    Log.d(tag, "fetching activity for ${needed.size} items")
                }

                val commentary = fm.flapClient.client

                subscribeOnIo(commentary.getActivity(needed)).doOnNext { result ->
                    handleResult(onFetchSuccess, result)
                }.doFinally {
                    // On error the claims are released only after a one second delay, so repeated
                    // failures are not retried immediately.
                    scheduleRemoval(needed)
                }.subscribe(ObserverAdapter())
            }
        }
    }

    fun fetchForItems(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys) { result ->
            val tag = if (log === FlipLog.mainLogger) FlipLog.getDefaultTag() else FlipLog.getDefaultTag() + ": " + log.name
            if (result.items == null) {
                if (log.isLoggingEnabled) {
                    Log.d(tag, "invalid result")
                }
            } else {
                if (log.isLoggingEnabled) {
                    Log.d(tag, "result ${result.items}")
                }
                val syncTime = System.currentTimeMillis()
                result.items?.forEach {
                    val item = itemMap[it.id]
                    if (item == null) {
                        if (log.isLoggingEnabled) {
                            Log.d(tag, "null item for ${it.id}")
                        }
                    } else {
                        // The ttl is in seconds. For example, a ttl of 60 gives an expiry of
                        // syncTime + 60000 ms.
                        item.setActivity(it, syncTime + (it.ttl * 1000L))
                    }
                }
            }
        }
    }

    private fun handleResult(onFetchSuccess: (CommentaryResult) -> Unit, result: CommentaryResult?) {
        // A null result is neither cached nor delivered.
        result?.let {
            cacheItems(result)
            onFetchSuccess(it)
        }
    }

    private fun scheduleRemoval(needed: List<String>) {
        FlipboardManager.instance.postDelayedFunction(1000) {
            requested.keys.removeAll(needed)
        }
    }

    // delivers the cached activity for the given ids; ids without a cached entry get an empty item with a short TTL
    private fun deliverCached(list: List<String>, onFetchSuccess: ((CommentaryResult) -> Unit)) {
        if (list.isEmpty()) {
            return
        }

        // diagnostics
        var count = 0

        val items = mutableListOf<CommentaryResult.Item>()
        list.forEach {
            val cached = cache[it]
            // A cached entry that fails to parse yields null. That id is then left out of the
            // result and not counted.
            val activityItem = if (cached != null) {
                JsonUtils.fromJson(cached, CommentaryResult.Item::class.java)?.apply {
                    ttl = 60 // TTL of a minute for cached data
                }?.also {
                    count++
                }
            } else {
                CommentaryResult.Item.make().apply {
                    id = it
                    ttl = 10 // TTL of 10 seconds for something with absolutely no data
                }
            }

            if (activityItem != null) {
                items += activityItem
            }
        }

        if (count > 0) {
            val tag = if (log === FlipLog.mainLogger) FlipLog.getDefaultTag() else FlipLog.getDefaultTag() + ": " + log.name
            if (log.isLoggingEnabled) {
                Log.d(tag, "found $count cached entries of ${list.size}")
            }
        }

        // The callback runs even when every entry was dropped.
        onFetchSuccess(CommentaryResult().apply { this.items = items })
    }

    private fun cacheItems(result: CommentaryResult) {
        result.items?.forEach {
            // Entries are stored as JSON and parsed again on read, so each read yields a separate
            // instance.
            cache[it.id] = JsonUtils.toJson(it)
        }
    }

    companion object {
        private val log = FlipLog.create("activity")

        /**
         * Fetches the activity of the groups up to two positions around [index]. If any of them needs fetching,
         * the groups up to five positions around [index] are fetched along with them.
         */
        fun prefetchGroups(index: Int, groups: List<Group>) {
            // For example, with index 3 and 20 groups, this range is 1..5. With no groups, y1 is
            // -1 and the range is empty.
            val x1 = (index - 2).coerceAtLeast(0)
            val y1 = (index + 2).coerceAtMost(groups.size - 1)
            val toc1 = x1..y1

            val items1 = mutableListOf<FeedItem>()
            for (i in toc1) {
                items1.addAll(groups[i].items)
            }

            // The wider range is only considered when the near range has something to fetch.
            val actMap1 = collectActivityItems(items1, true)
            if (actMap1.isEmpty()) {
                return
            }

            // coerceIn keeps the wide range enclosing the near one. Continuing the example, x2 = 0
            // and y2 = 8, so toc2 is {0, 6, 7, 8}.
            val x2 = (index - 5).coerceIn(0, x1)
            val y2 = (index + 5).coerceIn(y1, groups.size - 1);

            val toc2 = (x2..y2) subtract toc1 // only the groups of the wider range not covered yet

            val items2 = mutableListOf<FeedItem>()
            for (i in toc2) {
                items2.addAll(groups[i].items)
            }

            val actMap2 = collectActivityItems(items2, true)

            // On a duplicate key, the entry from actMap2 replaces the one from actMap1.
            FlipboardManager.instance.commentaryManager.fetchForItems(actMap1 + actMap2)
        }

        fun collectActivityItems(sourcesItems: List<FeedItem>, isSelf: Boolean, isSocialId: Boolean = false): Map<String, FeedItem> {
            if (sourcesItems.isEmpty()) {
                return emptyMap()
            }

            val items: List<FeedItem> = if (isSelf) {
                val refers = mutableListOf<FeedItem>() // items the source items refer to
                sourcesItems.forEach {
                    // Items without refersTo are skipped.
                    refers.add(it.refersTo ?: return@forEach)
                }
                val withReferred = sourcesItems + refers

                val bundles = mutableListOf<FeedItem>() // child items of the source items
                sourcesItems.forEach {
                    bundles.addAll(it.items ?: emptyList())
                }

                withReferred + bundles
            } else {
                sourcesItems
            }

            val map = ArrayMap<String, FeedItem>()
            val sync = System.currentTimeMillis()

            items.map {
                it.primaryItem
            }.forEach {
                if (it.canFetchActivity() && it.shouldFetchActivity(sync)) {
                    // With isSocialId, the key is the section's socialId. Items without a key are
                    // dropped.
                    val key = if (isSocialId) it.section?.socialId else it.itemActivityId
                    if (key != null) {
                        // A later item with the same key replaces an earlier one.
                        map[key] = it
                    }
                }

                // Cross-posts are always keyed by itemActivityId, whatever isSocialId says.
                it.crossPosts.orEmpty().forEach { cross ->
                    if (cross.canFetchActivity() && cross.shouldFetchActivity(sync)) {
                        val key = cross.itemActivityId ?: return@forEach
                        map[key] = cross
                    }
                }
            }

            return map
        }
    }

    // Access order is true, so reads also refresh recency. Inserting the 1001st entry evicts the
    // least recently used one.
    private class LruStringMap : LinkedHashMap<String, String>(100, 1F, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, String>): Boolean {
            return size > 1000
        }
    }
}
