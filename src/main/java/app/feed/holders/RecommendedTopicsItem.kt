package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * A recommended-topics franchise shown as one row of the topics the user does not follow yet.
 */
class RecommendedTopicsItem(val franchise: FranchiseItem<FeedItem>, val sectionItems: List<SectionItem>) :
    FeedPackageItem(ViewTypes.ViewType.RECOMMENDED_TOPICS, false, true, true)
