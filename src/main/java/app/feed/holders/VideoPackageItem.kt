/*
 * Adapts a video item for the feed by choosing the video view type from its size and computing
 * ahead of time the fields VideoItemViewHolder reads when it binds.
 */
package app.feed.holders

import app.common.nullIfBlank
import app.feed.holders.ViewTypes.ViewType
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem.Size
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

class VideoPackageItem(
        item: VideoItem<FeedItem>,
        size: Size,
        inGroup: Boolean
) : FeedItemHolder<VideoItem<FeedItem>>(
        viewTypeForSize(size),
        item,
        inGroup,
        false
) {
    /**
     * An image flagged noCrop is left out, which leaves images null and hides the media area in
     * the holder.
     */
    val images: List<ValidImage>? = item.image?.takeUnless { it.noCrop }?.let { listOf(it) }
    val title: String? = item.title
    val highQuality: Boolean = item.contentQuality == "high"
    val sectionLink: ValidSectionLink? = item.authorSectionLink
    /**
     * A blank or missing author title falls back to the source domain. If both are blank or
     * missing, the result is null.
     */
    val sourceName: String? = sectionLink?.title?.nullIfBlank() ?: item.sourceDomain?.nullIfBlank()

    companion object Factory {

        private fun viewTypeForSize(size: Size): ViewType {
            // An undefined size falls back to the default item size
            val resolvedSize = if (size == Size.Undefined) ViewTypes.defaultSize else size
            // Small maps to the small layout, and Medium, Large and FullPage map to the medium
            // one. Any other resolved size throws, including the case where the default size is
            // itself Undefined.
            return when (resolvedSize) {
                Size.Small -> ViewType.ITEM_VIDEO_SMALL
                Size.Medium, Size.Large, Size.FullPage -> ViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
