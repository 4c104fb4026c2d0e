package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Resolves the item a feed entry stands for, gives the keywords that target ads beside an item, and
 * counts the requests and bytes served from the item cache to web views, by kind of content.
 */
object CoverItemUtils {
    @JvmField
    val webRequestCount = AtomicInteger()

    @JvmField
    val webBytes = AtomicLong()

    @JvmField
    val flipmagRequestCount = AtomicInteger()

    @JvmField
    val flipmagBytes = AtomicLong()

    @JvmField
    val imageRequestCount = AtomicInteger()

    @JvmField
    val imageBytes = AtomicLong()

    /** The item an entry stands for: the primary item of a wrapper, else the item itself. */
    @JvmStatic
    fun resolveCoverItem(item: FeedItem?): FeedItem? = item?.getPrimaryItem() ?: item

    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? = resolveCoverItem(item)

    @JvmStatic
    fun toCoverItem(item: FeedItem?): FeedItem? = resolveCoverItem(item)

    @JvmStatic
    fun toCover(item: FeedItem?): FeedItem? = resolveCoverItem(item)

    @JvmStatic
    fun normalize(item: FeedItem?): FeedItem? = item?.findOriginal() ?: resolveCoverItem(item)

    /** The brand safety keywords of the item, which target the ads placed beside it. */
    @JvmStatic
    fun getCoverItems(item: FeedItem?): List<String>? = item?.getBrandSafetyKeywords()
}
