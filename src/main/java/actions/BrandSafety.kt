/*
 * Decides whether a feed item may appear next to a given ad. It matches the item's text fields
 * against a per-language keyword regex, and its source domain and URL against a domain list. Each
 * verdict is cached per item id and ad. Every public check goes through isItemSafe, which reads
 * the cache and, on a miss, locks the item, runs isBrandSafe and stores the result. checkAllSafe
 * runs those checks in parallel and fails on the first unsafe item. isSafeForGroup and isGroupSafe
 * take the ad and keys either from a group's ad item or from the given item.
 */
package actions

import android.os.SystemClock
import app.common.subscribeOnComputation
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.util.FlipLog
import perf.PerfTrace
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.regex.Pattern

/**
 * Checks feed items against brand unsafe keywords and domains. An item that contains any of them
 * is considered brand unsafe.
 */
object BrandSafety {
    private val logger = FlipLog.registry.getOrCreate("brand safety")

    /**
     * Cache of (item id -> (ad -> result)) i.e. (item id -> (ad -> is brand safe?))
     */
    private val cache: HashMap<String, Map<Ad, Boolean>> = hashMapOf()

    /**
     * Replaces the item's inner map with a new map that adds or overwrites this ad's verdict, so a
     * map already read by getCachedResult is never changed in place. Both cache methods lock the
     * BrandSafety object.
     */
    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, isBrandSafe: Boolean) {
        val adMap = cache[itemId] ?: mapOf()
        cache[itemId] = adMap + (ad to isBrandSafe)
    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? =
            cache[itemId]?.get(ad)

    /**
     * Runs the uncached check, keywords first and then domains, and returns false on the first
     * hit. It returns true only if nothing matches. Each exit counts its outcome on the optional
     * perf trace and then stops the trace.
     */
    private fun isBrandSafe(feedItem: FeedItem, brandSafetyKeys: BrandSafetyKeys): Boolean {
        val checkIsBrandSafeTrace = if (ConfigManager.config.enableBrandSafetyPerformanceTracking) {
            PerfTrace.startTrace("checkIsBrandSafe")
        } else null
        val startTime = SystemClock.elapsedRealtime()

        // Only the first tag of a comma-separated language list picks the regex, so "fr,en" uses
        // the regex for "fr". A missing language falls back to "en". If the keys have no regex for
        // that language, the keyword pass never finds anything.
        val language = feedItem.language?.split(",")?.firstOrNull() ?: "en"
        val languageSpecificRegex = brandSafetyKeys.getRegexForLanguage(language)

        keywordList(feedItem).forEach {
            val result = languageSpecificRegex ?.let { regex -> findKeyword(it, regex) } ?: DefaultNavigationTarget()
            if (result is KeywordNavigationTarget) {
                logger.dJava("Brand unsafe keyword:  \"${result.keyword}\" in item, type \"${feedItem.type}\" title or id \"${feedItem.title ?: feedItem.id}\"")
                // we immediately return if one of the keywords is brand unsafe and we know that the item isn't brand safe
                logger.dJava("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${feedItem.type}\" title or id \"${feedItem.title ?: feedItem.id}\"")
                checkIsBrandSafeTrace?.incrementMetric("item_unsafe_content", 1)
                checkIsBrandSafeTrace?.stop()
                return false
            }
        }
        brandSafetyKeys.domains.forEach {
            val domains = listOf(feedItem.sourceDomain, feedItem.sourceURL)
            for (domain in domains) {
                if (domain?.contains(it, ignoreCase = true) == true) {
                    logger.dJava("Brand unsafe domain: $it in item ${feedItem.title}")
                    logger.dJava("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${feedItem.type}\" title or id \"${feedItem.title ?: feedItem.id}\"")
                    checkIsBrandSafeTrace?.incrementMetric("item_unsafe_domain", 1)
                    checkIsBrandSafeTrace?.stop()
                    // We only need to find one domain that is brand unsafe
                    return false
                }
            }
        }
        logger.dJava("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${feedItem.type}\" title or id \"${feedItem.title ?: feedItem.id}\"")
        checkIsBrandSafeTrace?.incrementMetric("item_safe", 1)
        checkIsBrandSafeTrace?.stop()
        return true
    }

    /**
     * Because .map binds tighter than +, only the six item text fields are cut to their first 300
     * characters; topic titles and profile section-link titles are kept whole. Null fields and
     * null titles are dropped.
     */
    private fun keywordList(feedItem: FeedItem) =
            feedItem.relatedTopics.mapNotNull { it.title } +
                    feedItem.sectionLinks
                            ?.filter { it.feedType == "profile" }
                            ?.mapNotNull { it.title }
                            .orEmpty() + listOfNotNull(
                    feedItem.title,
                    feedItem.plainText,
                    feedItem.strippedExcerptText,
                    feedItem.sourceURL,
                    feedItem.authorDisplayName,
                    feedItem.captionText
            ).map { it.take(300) }

    /**
     * find() looks for the pattern anywhere in the text, and the first matched substring is
     * reported as the keyword.
     */
    private fun findKeyword(text: String, regex: Pattern): NavigationTarget {
        val result = regex.matcher(text)
        return if (result.find())
            KeywordNavigationTarget(result.group())
        else DefaultNavigationTarget()
    }


    /**
     * Throws so that an item that is not brand safe turns into an error in checkAllSafe's stream.
     */
    private fun requireBrandSafe(ad: Ad, brandSafetyKeys: BrandSafetyKeys, item: FeedItem) {
        if (!isItemSafe(item, ad, brandSafetyKeys)) {
            throw IllegalArgumentException("Blacklisted string has been found")
        }
    }

    /**
     * Provide caching around the Brand Safety Check
     */
    fun isItemSafe(item: FeedItem, ad: Ad, itemBrandSafetyKeys: BrandSafetyKeys): Boolean {
        // An item without an id can't be cached and counts as not brand safe.
        val itemId = item.id ?: return false
        getCachedResult(itemId, ad)?.let { return it }
        // The cache is checked once without the item lock and again inside it, so threads racing
        // on the same FeedItem object run isBrandSafe once. Separate FeedItem objects with the
        // same id are not serialized against each other.
        synchronized(item) {
            return getCachedResult(itemId, ad)
                    ?: isBrandSafe(item, itemBrandSafetyKeys)
                            .also { cacheResult(itemId, ad, it) }
        }
    }


    /**
     * Each item is checked on the computation scheduler, and the merged Completable fails with the
     * first item's IllegalArgumentException. It completes only when every item passes, and
     * completes at once for an empty list.
     */
    fun checkAllSafe(allItems: List<FeedItem>, ad: Ad, brandSafetyKeys: BrandSafetyKeys): Completable {
        return Completable.merge(allItems.map {
            Observable.just(it)
                    .subscribeOnComputation()
                    .doOnNext { requireBrandSafe(ad, brandSafetyKeys, it) }
                    .ignoreElements()
        })
    }

    /**
     * For use with ads that do not have an item.  Will get the brand safety keys from the provided group.
     */
    fun isSafeForGroup(item: FeedItem, group: Group?): Boolean {
        if (group == null) {
            return true
        }

        // Any missing link (no group, no ad item, no ad or no keys) makes the item count as brand
        // safe.
        val adFeedItem = group.items.firstOrNull { it.flintAd != null } ?: return true
        val itemAd = adFeedItem.flintAd ?: return true
        val itemBrandSafetyKeys = adFeedItem.adHolder?.brandSafetyKeys ?: return true
        return isItemSafe(item, itemAd, itemBrandSafetyKeys)
    }

    /**
     * Unlike isSafeForGroup, the ad and keys come from the given item, and every group item must
     * pass. all stops at the first failing item, and an empty group passes.
     */
    fun isGroupSafe(item: FeedItem, group: Group?): Boolean {
        if (group == null) {
            return true
        }

        val itemAd = item.flintAd ?: return true
        val itemBrandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true

        return group.items.all {
            isItemSafe(it, itemAd, itemBrandSafetyKeys)
        }
    }
}
