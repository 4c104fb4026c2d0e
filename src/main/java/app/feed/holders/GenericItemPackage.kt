/*
 * Turns one post, audio or album feed item into the display fields of a post card, each computed
 * once at construction from the item. The view type handed to FeedItemHolder comes from the
 * companion's viewTypeFor, which runs before the instance exists. The fields branch on the item's
 * concrete class, so any other item type gets null images and summary.
 */
package app.feed.holders

import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

/**
 * A post, audio or album item drawn as a regular post; the size picks the small, medium, large or
 * full-page layout, and rank (when set) numbers the title.
 */
class GenericItemPackage(
        item: ValidItem<FeedItem>,
        size: ValidItem.Size,
        val rank: Int?,
        inGroup: Boolean,
        index: Int,
        count: Int
) : FeedItemHolder<ValidItem<FeedItem>>(viewTypeFor(size), item, inGroup) {
    /**
     * Audio items give a list of zero or one image, from the album art; other types outside the
     * three give null, not an empty list.
     */
    val images: List<ValidImage>? = when (item) {
        is PostItem -> item.images
        is AlbumItem -> item.images
        is AudioItem -> listOfNotNull(item.albumArtImage)
        else -> null
    }
    val title: CharSequence? = FeedItemSummary(item).titleText
    /**
     * Posts use their excerpt, while albums and audio use their description.
     */
    val summary: String? = when (item) {
        is PostItem -> item.excerpt
        is AlbumItem -> item.description
        is AudioItem -> item.description
        else -> null
    }
    /**
     * Only items implementing AuthorInterface have an author section link.
     */
    val link: ValidSectionLink? = (item as? AuthorInterface)?.authorSectionLink
    /**
     * Falls back to the source domain when there is no link or the link has no title.
     */
    val sectionTitle: String? = link?.title ?: item.sourceDomain
    /**
     * High-quality sources get the publisher icon.
     */
    val showIcon: Boolean = item.contentQuality == "high"

    companion object Factory {
        /**
         * Undefined is first replaced by ViewTypes.defaultSize, so the default also picks the
         * layout. For example, Small gives ITEM_POST_SMALL, and Medium or any other size gives
         * ITEM_POST_MEDIUM.
         */
        fun viewTypeFor(size: ValidItem.Size): ViewTypes.ViewType =
            when (if (size == ValidItem.Size.Undefined) ViewTypes.defaultSize else size) {
                ValidItem.Size.Small -> ViewTypes.ViewType.ITEM_POST_SMALL
                ValidItem.Size.Large -> ViewTypes.ViewType.ITEM_POST_LARGE
                ValidItem.Size.FullPage -> ViewTypes.ViewType.ITEM_POST_FULL_PAGE
                else -> ViewTypes.ViewType.ITEM_POST_MEDIUM
            }
    }
}
