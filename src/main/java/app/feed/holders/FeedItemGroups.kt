package app.feed.holders

import actions.FullBleedChecker
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.toValidItem

/**
 * Only an Undefined group size is resolved here. The lead item and its image decide between
 * FullPage and the default size, and any defined size is returned unchanged.
 */
fun resolveSize(
    leadAtom: ValidItem<FeedItem>,
    imageAtom: ValidImage,
    groupSize: ValidItem.Size,
    cachedDeviceWidth: Int,
    cachedDeviceHeight: Int
): ValidItem.Size {
    return when (groupSize) {
        ValidItem.Size.Undefined -> if (FullBleedChecker.isFullBleedEligible(leadAtom, imageAtom, cachedDeviceWidth, cachedDeviceHeight)) ValidItem.Size.FullPage else ViewTypes.defaultSize
        else -> groupSize
    }
}

/**
 * Returns the total number of actual FeedItems represented by this collection of FeedPackageItems (and their subclasses).
 */
fun Collection<FeedPackageItem>.countPackageItems(): Int = sumOf { it.countItems() }

/**
 * Returns the total number of actual FeedItems represented by this single FeedPackageItem (and its subclasses).
 */
fun FeedPackageItem.countItems(): Int {
    // ItemsProvider is checked before FeedItemHolder, so a type that is both counts its list.
    // Every other type, including NativeAdStoryboardItem, counts as zero.
    return when (this) {
        is ItemsProvider -> items.size
        is FeedItemHolder<*> -> 1
        else -> 0
    }
}

@Suppress("UNCHECKED_CAST")
inline fun FeedPackageItem.forEachItem(count: Int, body: (ValidItem<FeedItem>) -> Unit) {
    // count only limits ItemsProvider lists. A holder or ad passes at most one item whatever count
    // is, even when count is 0.
    when (this) {
        is ItemsProvider -> items.take(count).forEach(body)
        is FeedItemHolder<*> -> body(item as ValidItem<FeedItem>)
        is NativeAdStoryboardItem -> refersToItem.toValidItem()?.let { body(it) }
    }
}

@Suppress("UNCHECKED_CAST")
fun Collection<FeedPackageItem>.toFeedItems(): List<FeedItem> {
    val items = mutableListOf<FeedItem>()

    // Output follows collection order, and unlisted types add nothing.
    forEach { packageItem ->
        when (packageItem) {
            is ItemsProvider -> items.addAll(packageItem.items.map { it.legacyItem })
            is FeedItemHolder<*> -> items.add(packageItem.item.legacyItem)
            is CoverPackageItem -> items.add(packageItem.getCoverItem().legacyItem)
            is FranchiseCarouselItem -> packageItem.items.forEach { items.add(it.legacyItem) }
        }
    }

    return items
}
