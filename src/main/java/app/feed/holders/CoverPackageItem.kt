/*
 * Wraps a section cover as a feed package item, copying its image, text and author fields into
 * read-only properties when it is constructed.
 */
package app.feed.holders

import actions.getAttributionDomain
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

abstract class CoverPackageItem(
        viewType: ViewTypes.ViewType,
        private val coverItem: SectionCoverItem<FeedItem>)
    : FeedPackageItem(viewType, false, false, false), ItemMarker {

    val image = coverItem.image
    /**
     * Falls back in order: the cover's own attribution, then the image's attribution, then the
     * domain taken from the image's original URL; null when all are missing.
     */
    val attribution: String? = coverItem.imageAttribution
            ?: coverItem.image?.attribution
            ?: coverItem.image?.originalURL?.getAttributionDomain()
    val title: String?  = coverItem.title
    val description: String? = coverItem.description
    val authorSectionLink: ValidSectionLink? = coverItem.authorSectionLink
    val authorImage: ValidImage? = coverItem.authorImage
    fun getCoverItem(): SectionCoverItem<FeedItem> {
        return coverItem
    }
}
