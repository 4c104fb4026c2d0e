/*
 * Holds up to 200 feed items, dropping the least recently used, keyed by a joined section id and
 * item id.
 */
package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

object FeedItemCache {
    // Items keyed by section id and item id.
    private val cache: LruCache<String, FeedItem> = LruCache(200)

    /**
     * A null section id becomes the text null, so no section and item a give null|a.
     */
    private fun buildKey(sectionId: String?, itemId: String): String {
        return arrayOf(sectionId, itemId).joinToString(separator = "|")
    }

    @JvmStatic
    fun cacheItem(section: Section?, item: FeedItem) {
        val itemId = item.id ?: return
        val key = buildKey(section?.remoteId, itemId)
        cache.put(key, item)
    }

    @JvmStatic fun clear() = cache.evictAll()

    fun findCachedItem(sectionId: String?, itemId: String): FeedItem? {
        return cache[buildKey(sectionId, itemId)]
    }
}
