/*
 * Copies the display fields of a section link item for a package view holder and keeps a
 * changeable selection flag.
 */
package app.feed.holders

import actions.FeedTextUtils
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

class SectionItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) : FeedItemHolder<SectionLinkItem<FeedItem>>(ViewTypes.ViewType.ITEM_SECTION, item, inGroup) {
    private var selected: Boolean = false
    val image: ValidImage? = item.image
    /**
     * Items of feed type "topic" get a small hashtag placed before the title; every other feed
     * type keeps the title as it is.
     */
    val title: CharSequence? = if (item.feedType == "topic") FeedTextUtils.prependSmallHashtag(item.title) else item.title
    val authorName: String? = item.authorDisplayName
    val authorImage: ValidImage? = item.authorImage
    private val sectionLink: ValidSectionLink = item.sectionLink
    private val remoteId = sectionLink.remoteId
    private val followers = item.followers

    /**
     * Unlike DividerItem, this item keeps the assigned value, so selection can be switched on and
     * off.
     */
    override var isSelected: Boolean
        get() = selected
        set(isSelected) {
            selected = isSelected
        }
}
