/*
 * Holds a section link as a storyboard item, exposing the linked section's tile image and the item
 * it refers to, or the item itself.
 */
package app.feed.holders

import actions.FeedTextUtils
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem

class SectionLinkFeedItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) :
    FeedItemHolder<SectionLinkItem<FeedItem>>(ViewTypes.ViewType.ITEM_SECTION_STORYBOARD, item, inGroup, false) {

    init {
        // These values are read but not kept
        item.image
        // For topic links, a hashtag-prefixed title is computed and then discarded.
        when (item.feedType) {
            "topic" -> FeedTextUtils.prependSmallHashtag(item.title)
            else -> item.title
        }
        item.authorDisplayName
        item.authorImage
    }

    val sectionImage = item.legacyItem.section?.tileImage
    val sourceItem = item.legacyItem.refersTo ?: item.legacyItem
}
