package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * A package item made of several feed items, e.g. a carousel; its items are counted and tracked one by one.
 */
interface ItemsProvider {
    val items: List<ValidItem<FeedItem>>
}
