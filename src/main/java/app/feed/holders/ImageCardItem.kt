/*
 * Wraps an image feed item for a package. It resolves the display size up front and derives both
 * the view type and the full-page flag from that size. The title, author link, author name and
 * source domain are read from the item once, at construction.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class ImageCardItem(
    item: ImageItem<FeedItem>,
    size: ValidItem.Size,
    inGroup: Boolean,
    width: Int,
    height: Int,
    val image: ValidImage = item.image,
    resolvedSize: ValidItem.Size = resolveSize(item, image, size, width, height)
) : FeedItemHolder<ImageItem<FeedItem>>(
    FACTORY.toViewType(resolvedSize), item, inGroup, resolvedSize == ValidItem.Size.FullPage
) {
    companion object {
        val FACTORY = Factory()
    }

    val title = item.title
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    val authorName = item.authorDisplayName
    val sourceDomain = item.sourceDomain

    class Factory {

        fun toViewType(size: ValidItem.Size): ViewTypes.ViewType =
            when (size) {
                ValidItem.Size.Small -> {
                    ViewTypes.ViewType.ITEM_IMAGE
                }

                ValidItem.Size.Medium -> {
                    ViewTypes.ViewType.ITEM_IMAGE
                }

                ValidItem.Size.Large -> {
                    ViewTypes.ViewType.ITEM_IMAGE
                }

                ValidItem.Size.FullPage -> {
                    ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE
                }

                else -> throw IllegalStateException("Undefined size not handled!")
            }
    }
}
