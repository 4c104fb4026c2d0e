/*
 * Today feed header keeping only the cover's description, with only the subtitle flag on.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class TodayHeaderItem(sectionCoverItem: SectionCoverItem<FeedItem>) :
        FeedPackageItem(ViewTypes.ViewType.FEED_HEADER_TODAY, false, false, true) {
    val description = sectionCoverItem.run {
        title // Title is not used
        description
    }
}
