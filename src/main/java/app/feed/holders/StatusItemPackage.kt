/*
 * Wraps a status item and an optional embedded item as a feed package. The view type comes from
 * viewTypeFor, and the base holder receives the status item itself whenever no embedded item is
 * given.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import app.feed.holders.ViewTypes.ViewType.ITEM_STATUS_MEDIUM
import app.feed.holders.ViewTypes.ViewType.ITEM_STATUS_SECTION
import app.feed.holders.ViewTypes.ViewType.ITEM_STATUS_SMALL
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class StatusItemPackage(
        val statusItem: StatusItem<FeedItem>,
        item: ValidItem<FeedItem>?,
        size: ValidItem.Size,
        private val index: Int?,
        asCard: Boolean
) : FeedItemHolder<ValidItem<FeedItem>>(viewTypeFor(size, item), item ?: statusItem, asCard) {
    val embeddedItem: FeedItemSummary? = item?.let(::FeedItemSummary)
    val text: String? = statusItem.text
    /**
     * For example, index 2 gives "2."; a null index gives a null label.
     */
    val numberLabel: String? = index?.let { "$it." }
    val sectionLinks: List<ValidSectionLink> = statusItem.sectionLinks

    companion object Factory {
        fun viewTypeFor(size: ValidItem.Size, item: ValidItem<FeedItem>?): ViewType {
            return when {
                // A section-link item wins regardless of size. An Undefined size falls back to
                // ViewTypes.defaultSize, so only an explicit or default Small gives the small
                // layout.
                item is SectionLinkItem -> ITEM_STATUS_SECTION
                (if (size == ValidItem.Size.Undefined) ViewTypes.defaultSize else size) == ValidItem.Size.Small -> ITEM_STATUS_SMALL
                else -> ITEM_STATUS_MEDIUM
            }
        }
    }
}
