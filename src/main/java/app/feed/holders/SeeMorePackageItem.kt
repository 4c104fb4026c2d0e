package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * Always reports itself as part of a group.
 */
class SeeMorePackageItem(val franchiseItem: FranchiseItem<FeedItem>)
    : FeedPackageItem(ViewType.SEE_MORE, false, true, true, null), GroupableItem, Selectable {

    override fun isInGroup(): Boolean {
        return true
    }

    /**
     * Never set in this class, so isSelected stays false.
     */
    private var seen: Boolean = false
    override fun isSelected(): Boolean {
        return seen
    }

}
