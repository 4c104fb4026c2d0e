/*
 * Wraps a franchise item as a FRANCHISE_SINGLE package item outside any group, keeping a separate
 * gateway item and reading the franchise title once at construction.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseGatewayItem(
    franchiseItem: FranchiseItem<FeedItem>,
    val gatewayItem: ValidItem<FeedItem>
) : FeedItemHolder<FranchiseItem<FeedItem>>(
    ViewTypes.ViewType.FRANCHISE_SINGLE,
    franchiseItem,
    false
) {
    val franchiseTitle: String? = franchiseItem.title
}
