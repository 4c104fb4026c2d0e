package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens a section screen: made from whatever names the section (a section, a link, an id, a
 * table-of-contents entry, a search result), it makes sure the user has the section and starts
 * the section activity for it.
 */
class SectionNavigator private constructor(
    val sectionId: String,
    private val feedType: String? = null,
    private val title: String? = null,
    private val service: String? = null,
    private val imageUrl: String? = null,
    private val knownSection: Section? = null,
    private val ad: Ad? = null,
    private val originSection: Section? = null
) {

    /** Builds navigators from section links that came with an ad or an origin section. */
    object Launch {
        @JvmStatic
        fun fromLink(link: ValidSectionLink, ad: Ad?, section: Section?): SectionNavigator =
            SectionNavigator(link.remoteId, link.feedType, link.title, link.service, link.image?.smallURL, ad = ad, originSection = section)
    }

    companion object {
        @JvmField
        val navigator = Launch

        @JvmStatic
        fun forSection(section: Section): SectionNavigator = SectionNavigator(section.remoteId, knownSection = section)

        @JvmStatic
        fun fromSection(section: Section): SectionNavigator = forSection(section)

        @JvmStatic
        fun create(section: Section): SectionNavigator = forSection(section)

        @JvmStatic
        fun forSectionId(sectionId: String): SectionNavigator = SectionNavigator(sectionId)

        @JvmStatic
        fun fromSectionId(sectionId: String): SectionNavigator = forSectionId(sectionId)

        /** A feed that only has a remote id, such as a user's list of videos. */
        @JvmStatic
        fun feed(remoteId: String): SectionNavigator = forSectionId(remoteId)

        @JvmStatic
        fun forLink(link: FeedSectionLink): SectionNavigator =
            SectionNavigator(link.remoteid, link.feedType, link.title, link.service, link.image?.smallURL)

        @JvmStatic
        fun fromSectionLink(link: FeedSectionLink): SectionNavigator = forLink(link)

        @JvmStatic
        fun sectionFromLink(link: FeedSectionLink): SectionNavigator = forLink(link)

        @JvmStatic
        fun fromLink(link: FeedSectionLink): SectionNavigator = forLink(link)

        @JvmStatic
        fun from(link: ValidSectionLink): SectionNavigator = Launch.fromLink(link, null, null)

        @JvmStatic
        fun fromLink(link: ValidSectionLink): SectionNavigator = from(link)

        @JvmStatic
        fun fromSectionLink(link: ValidSectionLink): SectionNavigator = from(link)

        @JvmStatic
        fun forLink(link: ValidSectionLink): SectionNavigator = from(link)

        @JvmStatic
        fun from(item: SearchResultItem): SectionNavigator =
            SectionNavigator(item.remoteid.toString(), item.feedType, item.title, item.service, item.imageURL)

        @JvmStatic
        fun forTocSection(tocSection: TocSection): SectionNavigator =
            SectionNavigator(tocSection.remoteid, tocSection.feedType, tocSection.title, tocSection.service, tocSection.imageUrl?.smallURL)

        @JvmStatic
        fun fromTocSection(tocSection: TocSection): SectionNavigator = forTocSection(tocSection)

        @JvmStatic
        fun create(
            sectionIdentifier: String,
            feedType: String?,
            sectionTitle: String?,
            sectionService: String?,
            sectionImageUrl: String?
        ): SectionNavigator = SectionNavigator(sectionIdentifier, feedType, sectionTitle, sectionService, sectionImageUrl)

        /** As above, for a section opened from [ad] shown in [originSection]. */
        @JvmStatic
        fun create(
            sectionIdentifier: String,
            feedType: String?,
            sectionTitle: String?,
            sectionService: String?,
            sectionImageUrl: String?,
            ad: Ad?,
            originSection: Section?
        ): SectionNavigator = SectionNavigator(sectionIdentifier, feedType, sectionTitle, sectionService, sectionImageUrl,
            ad = ad, originSection = originSection)

        /**
         * A section made by the app holding [items] (e.g. a copy of a reported section for
         * debugging); the user gets it as [identifier]. The sidebar has no place to go yet and
         * is not kept.
         */
        @JvmName("createWithItems")
        fun create(identifier: String, feedType: String?, title: String?, sidebar: List<SidebarGroup>?, items: List<FeedItem>): SectionNavigator {
            val section = createSyntheticSection(identifier, feedType, title, null)
            section.items = items
            return SectionNavigator(identifier, feedType, title, knownSection = section)
        }

        /** Adds a section made by the app (not followed from the server) to the user's sections. */
        @JvmStatic
        fun createSyntheticSection(sectionId: String, feedType: String?, title: String?, imageUrl: String?): Section =
            FlipboardManager.requireInstance().getUser().getOrCreateSection(sectionId, feedType, title, null, imageUrl, false)
    }

    /** The user's section for this navigator, made when the user does not have it yet. */
    fun get(): Section = knownSection
        ?: FlipboardManager.requireInstance().getUser().getOrCreateSection(sectionId, feedType, title, service, imageUrl, false)

    /**
     * Starts the section screen. [referringSectionId] and [originSectionId] tell where the user
     * came from; [extras] adds to the intent.
     */
    @JvmOverloads
    fun open(
        activity: Context,
        navFrom: String,
        referringSectionId: String? = originSection?.remoteId,
        originSectionId: String? = null,
        filter: UsageEvent.Filter? = null,
        extras: Intent.() -> Unit = {}
    ) {
        get()
        val intent = SectionActivity.newIntent(activity, sectionId, navFrom, referringSectionId, originSectionId, false, filter)
        intent.extras()
        activity.startActivity(intent)
    }

    fun navigate(context: Context, navFrom: String) = open(context, navFrom)

    fun navigateTo(context: Context, navFrom: String) = open(context, navFrom)

    fun openSectionOrCarousel(context: Context, navFrom: String) = open(context, navFrom)

    @JvmOverloads
    fun openSection(
        activity: Context,
        navFrom: String,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        filter: UsageEvent.Filter? = null
    ) = open(activity, navFrom, navFromSectionId, navFromItemId, filter)

    @JvmOverloads
    fun openTopicPage(activity: Context, navFrom: String, filter: UsageEvent.Filter? = null) =
        open(activity, navFrom, filter = filter)
}
