package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/**
 * The cover of a plain section; showCoverTitle tells whether the cover's title is drawn.
 */
class SectionCoverPackageItem(coverItem: SectionCoverItem<FeedItem>, val showCoverTitle: Boolean) :
    CoverPackageItem(ViewTypes.ViewType.FEED_HEADER_SECTION_COVER, coverItem)
