/*
 * A see-more package item for a franchise that always reports being in a group and keeps its
 * selected state in a private field.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class SeeMorePackageItem(val franchiseItem: FranchiseItem<FeedItem>)
    : FeedPackageItem(ViewTypes.ViewType.SEE_MORE, false, true, true), GroupableItem, Selectable {

    override val isInGroup: Boolean get() {
        return true
    }

    private var seen: Boolean = false
    override var isSelected: Boolean
        get() = seen
        set(value) {
            seen = value
        }

}
