/*
 * Stands in for a hidden feed item, keeping the original holder, its display flags, its group
 * membership and the message shown in its place.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.ValidItem

class HiddenItem(originalItem: FeedItemHolder<out ValidItem<FeedItem>>, val messageResId: Int) :
        FeedPackageItem(ViewTypes.ViewType.HIDDEN_ITEM, originalItem.showDivider, originalItem.showTitle,
                originalItem.showSubtitle), GroupableItem, SelectableGroupItem {

    private var visible = false

    @Suppress("UNCHECKED_CAST")
    val originalItem: FeedItemHolder<ValidItem<FeedItem>> = originalItem as FeedItemHolder<ValidItem<FeedItem>>
    /**
     * Captured once at construction, so later changes to the original's group state are not seen.
     */
    private val inGroup: Boolean = originalItem.isInGroup

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isVisible(): Boolean {
        return visible
    }

    override var isSelected: Boolean = false

    override val isInGroup: Boolean get() {
        return inGroup
    }
}
