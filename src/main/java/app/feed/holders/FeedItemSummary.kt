/*
 * Reduces a feed item to the fields a card displays: a main image, a video flag with its duration
 * text, a title, the author's section link, image and name, and flags for high quality and
 * storyboard sections. The constructor computes every field once by checking the item's runtime
 * type against the model subclasses. Types that match no branch get null or false.
 */
package app.feed.holders

import android.text.format.DateUtils
import actions.FeedTextUtils
import app.common.nullIfBlank
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.VideoYoutubeItem

class FeedItemSummary(item: ValidItem<FeedItem>) {

    val item: ValidItem<FeedItem>
    val image: ValidImage?
    val video: Boolean
    val durationText: String?
    val titleText: CharSequence?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorName: String?
    val highQuality: Boolean
    val storyboard: Boolean

    init {
        this.item = item
        // For posts and albums, the image picked is the one with the largest original pixel area.
        // For example, 800x600 (480000) wins over 1000x400 (400000). maxByOrNull returns null for
        // an empty list, and a null post image list also gives null.
        image = when (item) {
            is PostItem -> item.images?.maxByOrNull { (it.originalWidth * it.originalHeight) }
            is AudioItem -> item.albumArtImage
            is VideoItem -> item.image
            is AlbumItem -> item.images.maxByOrNull { (it.originalWidth * it.originalHeight) }
            is ImageItem -> item.image
            is SectionLinkItem -> item.image
            else -> null
        }
        video = item is VideoItem
        // The duration is passed to formatElapsedTime as seconds, so 125 becomes "02:05". Items
        // that are not videos, or videos with no duration, get null.
        durationText = (item as? VideoItem)?.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
        // Audio titles join the artist and the title with " - ". Section links whose feedType is
        // exactly "topic" get a small hashtag prepended.
        titleText = when (item) {
            is PostItem -> item.title
            is AudioItem -> listOf(item.artist, item.title).joinToString(" - ")
            is VideoItem -> item.title
            is AlbumItem -> item.title
            is ImageItem -> item.title
            is StatusItem -> item.text
            is SectionLinkItem ->
                if (item.feedType == "topic") FeedTextUtils.prependSmallHashtag(item.title)
                else item.title
            else -> null
        }
        authorSectionLink = (item as? AuthorInterface)?.authorSectionLink
        authorImage = (item as? flipboard.model.SectionLinkItem)?.authorImage
        // Section links and YouTube videos use their own display name. Every other item uses the
        // author link's title, falls back to the source domain when that title is blank or null,
        // and ends up null when both are blank or absent.
        authorName = when (item) {
            is flipboard.model.SectionLinkItem -> item.authorDisplayName
            is VideoYoutubeItem -> item.authorDisplayName
            else -> authorSectionLink?.title?.nullIfBlank()
                    ?: item.sourceDomain?.nullIfBlank()
        }
        // This is an exact string match, so any other value, including null, gives false.
        highQuality = item.contentQuality == "high"
        storyboard = (item as? flipboard.model.SectionLinkItem)?.isStoryboardSection == true
    }
}
