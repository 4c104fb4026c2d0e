/*
 * Base for package items that wrap one valid feed item, always showing title and subtitle, with
 * group membership and a mutable selection flag.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.ValidItem

abstract class FeedItemHolder<T : ValidItem<FeedItem>>(viewType: ViewTypes.ViewType, val item: T, override val isInGroup: Boolean, showDivider: Boolean = false) :
    FeedPackageItem(viewType, showDivider, true, true), GroupableItem, SelectableGroupItem {
    override var isSelected: Boolean = false
}
