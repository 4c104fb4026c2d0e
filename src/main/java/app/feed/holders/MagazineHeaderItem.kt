/*
 * Magazine feed header built from a cover item, flagged when highlighted.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class MagazineHeaderItem(coverItem: SectionCoverItem<FeedItem>, val highlighted: Boolean) :
    CoverPackageItem(ViewTypes.ViewType.FEED_HEADER_MAGAZINE, coverItem)
