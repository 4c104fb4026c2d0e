package actions

import flipboard.gui.section.Group
import flipboard.model.FeedItem

fun Sequence<FeedItem>.filterForAds(precedingGroups: List<Group>): Sequence<FeedItem> {
    val unplacedItems = mutableListOf<FeedItem>()
    var splitAd: FeedItem? = null
    var previousSplitAd: FeedItem? = null
    // Brand-safety checks use only the last REGULAR page; with none, null is passed.
    val lastRegularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }
    return this
        .filter { feedItem -> BrandSafety.isGroupSafe(feedItem, lastRegularGroup) }
        .filter { feedItem -> if (feedItem.isGroup) feedItem.items?.all { BrandSafety.isSafeForGroup(it, lastRegularGroup) } ?: false else BrandSafety.isSafeForGroup(feedItem, lastRegularGroup) }
        .onEach { feedItem ->
            if (feedItem.adHolder?.brandSafetyKeys != null) {
                // Sequences are lazy and each item passes onEach before the last filter, so an ad
                // checks itself against items seen before it, and later items check against it once placed.
                previousSplitAd = splitAd
                splitAd = feedItem
            } else {
                unplacedItems += feedItem
            }
        }
        .filter { itemToPaginate ->
            val adHolder = itemToPaginate.adHolder
            // An ad with brand-safety keys must be safe next to every item collected so far;
            // any other item must be safe next to the most recent such ad.
            if (adHolder != null && adHolder.brandSafetyKeys != null) {
                // An ad is compared with every non-ad item collected so far, so one unsafe earlier
                // item drops the ad.
                val isAdSafe = unplacedItems.all { BrandSafety.isItemSafe(it, adHolder.ad, adHolder.brandSafetyKeys) }
                if (!isAdSafe) splitAd = previousSplitAd
                isAdSafe
            } else {
                val safetyKeysFromSplitAd = splitAd?.adHolder?.brandSafetyKeys
                val ad = splitAd?.flintAd
                // With no keyed ad seen yet, or no ad or keys on it, the item passes.
                ad == null || safetyKeysFromSplitAd == null || BrandSafety.isItemSafe(itemToPaginate, ad, safetyKeysFromSplitAd)
            }
        }
}
