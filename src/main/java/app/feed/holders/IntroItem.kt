/*
 * Wraps a status item as an ITEM_INTRO package item, reading its text and its author link's title
 * and description at construction; with no author link, both author fields are null.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

class IntroItem(
    item: StatusItem<FeedItem>
) : FeedItemHolder<StatusItem<FeedItem>>(
    ViewTypes.ViewType.ITEM_INTRO,
    item,
    false
) {
    val text: String? = item.text
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    val authorName: String? = item.authorSectionLink?.title
    val authorDescription: String? = item.authorSectionLink?.description
}
