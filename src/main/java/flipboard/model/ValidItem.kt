/*
 * ValidItem pairs an item type string with an ItemCore and exposes the core's fields through
 * CoreInterface, which it implements by delegating to core. The companion holds the known type
 * strings, and Size lists the display sizes.
 */
package flipboard.model

open class ValidItem<out T>(val type: String, open val core: ItemCore<T>) : CoreInterface<@UnsafeVariance T> by core {
    companion object {
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"
        const val TYPE_PROMOTED_VIDEO = "promotedVideo"
        const val TYPE_ACTIVITY = "activity"
        const val TYPE_POST = "post"
        const val TYPE_STATUS = "status"

        const val TYPE_SECTION = "section"

        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"

        const val TYPE_NATIVE_AD = "native-ad"

        const val TYPE_NATIVE_ADX = "native-adx"

        const val TYPE_PROMOTED_ACTION = "promotedAction"

        const val TYPE_AUDIO = "audio"

        const val TYPE_ALBUM = "album"
        const val TYPE_SECTION_COVER = "sectionCover"
        const val TYPE_UNKNOWN = "synthetic-client-unknown-item-type"

        const val TYPE_GROUP = "group"

        const val TYPE_BRIEFING_TOPIC_CARD = "topic_card"

        const val TYPE_SECTION_COVER_SYNTHETIC = "synthetic-section-cover"

        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"

        const val TYPE_RATE_ME = "synthetic-rate-me"

        const val TYPE_FEED = "feed"

        const val TYPE_DFP_REDIRECT = "dfp-redirect"
    }

    /**
     * Delegation with "by core" always uses the object passed to the constructor. These overrides
     * read the open core property instead, so in a subclass that overrides core, these getters
     * follow the subclass's value.
     */
    override fun getCaptionItem() = core.captionItem

    override fun getContentQuality() = core.contentQuality

    override fun getDateCreated() = core.dateCreated

    override fun getDisplaySize() = core.displaySize

    override fun getHasPaywall() = core.hasPaywall

    override fun getId() = core.id

    override fun getLegacyItem() = core.legacyItem

    override fun getMoreStoriesSectionLink() = core.moreStoriesSectionLink

    override fun getPositionInFeed() = core.positionInFeed

    override fun getService() = core.service

    override fun getSourceDomain() = core.sourceDomain

    override fun isInGroup() = core.isInGroup

    /**
     * Display size of an item.
     */
    enum class Size {
        Small, Medium, Large, FullPage, Undefined
    }
}
