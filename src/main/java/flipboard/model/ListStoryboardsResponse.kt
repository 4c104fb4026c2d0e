package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The storyboards (packages) the user made.
 */
class ListStoryboardsResponse(val packages: List<Package>? = null) : FlipboardBaseResponse() {
    class Package(
        val remoteid: String? = null,
        val title: String? = null,
        val description: String? = null,
        val image: Image? = null
    ) {
        /** The storyboard as a section of the user's contents; null without an id. */
        fun toTocSection(): TocSection? = remoteid?.let { id ->
            TocSection(id, FEED_TYPE_STORYBOARD).also {
                it.title = title
                it.description = description
                it.setImage(image)
            }
        }
    }

    companion object {
        const val FEED_TYPE_STORYBOARD = "storyboard"
    }
}
