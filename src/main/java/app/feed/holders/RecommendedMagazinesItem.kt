package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * A recommended-magazines franchise shown as one carousel of the magazines the user does not follow yet.
 */
class RecommendedMagazinesItem(val franchise: FranchiseItem<FeedItem>, val sectionItems: List<SectionItem>) :
    FeedPackageItem(ViewTypes.ViewType.RECOMMENDED_MAGAZINES, false, true, true)
