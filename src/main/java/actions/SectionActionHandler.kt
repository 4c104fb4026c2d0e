/*
 * Gathers the actions a section screen can trigger, such as opening items, sections and
 * subsections, liking, overflow and section menus, audio playback, metric taps and muting, and
 * passes each one to the matching navigator, social, menu or sheet helper. One handler is bound to
 * a single activity and section. Most calls also pass the shared navigation context, the content
 * view, the sponsored-storyboard flag of the optional feed item and the usage filter. Some actions
 * first record per-section state in the optional settings object and only then navigate.
 */
package actions

import android.content.Intent
import android.net.Uri
import android.view.View
import app.resources.R.color as ColorRes
import app.resources.R.string as StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.BaseActivity
import flipboard.activities.MuteActivity
import flipboard.gui.ActionMenu
import flipboard.gui.section.FeedItemMenu
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.FavoritesManager
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.pin
import flipboard.service.updateSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.openCuratorLikes
import flipboard.util.openSectionById
import flipboard.util.openSectionDetail
import ads.MagazineActions
import ads.SectionActions
import ads.TopicPickerSheet
import ads.SectionSheetHelper
import followers.FollowersSheet
import observers.ObserverAdapter

/**
 * sectionOverride, when set, replaces section only when choosing the section menu, and every other
 * action uses section. The nullable collaborators simply skip their step when absent, and a
 * missing feedItem makes the sponsored flag false.
 */
class SectionActionHandler(
    private val activity: BaseActivity,
    private val sectionOverride: Section?,
    private val section: Section,
    private val listener: ((ValidSectionLink) -> Unit)? = null, // subsection selection listener
    private val sectionState: SectionSettings?,
    private val feedItem: FeedItem?,
    private val contentView: View,
    private val onDismiss: (() -> Unit)?,
    private val navContext: String,
    val callbacks: SimilarArticleHandler?
) {
    // usage filter forwarded to the navigation and tracking calls
    private var filter: UsageEvent.Filter? = null

    fun pinSection() = section.pin(true)

    /** Asks for the next page of the section's items. */
    fun loadMore() = section.updateSection(false)
    /**
     * Open the given article.
     */
    fun openItem(item: FeedItem) =
        SocialActions.openItem(item, section, activity, "layout_item", false)

    /**
     * Unlike openItem, this opens from the tapped view and passes along the content view, the
     * background color resource and the sponsored flag.
     */
    fun openItemFromView(item: FeedItem, itemView: View) = SocialActions.openItemFromView(
        activity,
        itemView,
        section,
        item,
        navContext,
        null,
        contentView,
        ColorRes.item_background,
        feedItem?.isSponsoredStoryboard() ?: false,
        filter = filter
    )

    /**
     * Open the given section in an activity.
     */
    fun openSection(navFrom: String) = SocialActions.openSection(activity, section, navFrom, ColorRes.item_background)

    fun onItemClick(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // Counts the tap on this section's style entry if one exists. Any item other than a
        // section link also marks the section's flag as true, while links leave the flag
        // untouched.
        sectionState?.sectionStyles?.get(section)?.let { it.tapCount++ }
        if (item !is SectionLinkItem) {
            sectionState?.sectionFlags?.put(section, true)
        }
        SectionItemNavigator.openItem(
            item,
            section,
            0,
            activity = activity,
            shouldLog = true,
            sourceView = itemView,
            navFrom = navFrom,
            filter = filter
        )
        // Runs after navigation has started, and similar articles are requested for the legacy
        // item of every tapped item, links included.
        callbacks?.requestSimilarArticles(item.legacyItem)
    }

    fun likeItem(item: FeedItem, itemForLikes: FeedItem, itemView: View) {
        SocialActions.likeItem(
            activity,
            section,
            item,
            itemForLikes,
            navContext,
            itemView,
            feedItem?.isSponsoredStoryboard() ?: false,
            filter
        )
    }

    /**
     * navFrom defaults to the handler's own navigation context when the caller gives none.
     */
    fun openSubsection(link: ValidSectionLink, navFrom: String = navContext) =
        SectionNavigator.fromLink(link).openTopicPage(activity, navFrom, filter = filter)

    /**
     * Opens the mute screen and invokes [onDismiss] when it returns.
     */
    fun startMuteActivity() = activity.startActivityWithCallback(
        Intent(activity, MuteActivity::class.java), 23423
    ) { _, _, _ ->
        onDismiss?.invoke()
    }

    fun onMetricClick(metricType: String) {
        when (metricType) {
            "magazineCount" -> activity.openSectionDetail(section, "profile")
            "packageCount" -> {
                // Package and video lists are opened through a list path with escaped slashes
                // built from the user id. With no user id, nothing opens.
                val remoteId = section.userId
                if (remoteId != null) {
                    SectionNavigator.fromSectionId("flipboard/list%2Fpackage%2F$remoteId").openTopicPage(activity, "profile")
                }
            }
            "favorite" -> activity.openCuratorLikes(section.userId, "profile")
            "follower" -> BottomSheetDialog(activity).run {
                setContentView(FollowersSheet(activity, section.userId!!, section.authorName).createView())
                show()
            }
            "videos" -> {
                val remoteId = section.userId
                if (remoteId != null) {
                    SectionNavigator.fromSectionId("flipboard/list%2Fvideos%2F$remoteId").openTopicPage(activity, "profile")
                }
            }
            else -> Unit
        }
    }

    fun optOutGroup(groupItem: FranchiseItem<FeedItem>) {
        val groupTitle = groupItem.title
        val sectionLink = groupItem.legacyItem.optOutSectionLink
        // Hiding needs both a title and an opt-out link, and if either is null the call does
        // nothing.
        if (groupTitle != null && sectionLink != null) {
            SectionActions.hideFranchiseSection(activity, section, groupItem.legacyItem, sectionLink, groupTitle)
        }
    }

    /** Shows the overflow menu for [item]. */
    fun showOverflowMenu(
        item: FeedItem, overflowButton: View,
        itemView: View, borderless: Boolean, isArticleTextEnabled: Boolean, hideTopicOption: Boolean
    ) = FeedItemMenu.showOverflowMenu(
        activity,
        overflowButton,
        item,
        section,
        itemView,
        contentView,
        ColorRes.item_background,
        isArticleTextEnabled,
        borderless,
        hideTopicOption,
        true, feedItem?.isSponsoredStoryboard() ?: false,
        filter
    )

    /**
     * Starts or pauses playback of the given audio item.
     */
    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        FlipboardManager.instance.audioManager.also {
            // Works as a toggle. If this exact item is playing it is paused, otherwise playback
            // starts and is tracked against this section and filter.
            if (it.isPlayingItem(audioItem)) it.pause()
            else it.playAndTrack(audioItem, section, filter)
        }
    }

    fun showSectionMenu(anchorView: View, navFrom: String) {
        // The override section, if present, decides which menu appears.
        val s = sectionOverride ?: section
        // Branches are tried in order, so a dynamic feed that is also a magazine gets the favorite
        // menu. A section matching no branch shows nothing.
        when {
            s.meta.dynamicFeed -> {
                ActionMenu(activity, anchorView).run {
                    addItemById(StringRes.remove_this_favorite) {
                        // Subscribing with an ObserverAdapter starts the removal, and its outcome
                        // is not handled here.
                        FavoritesManager.removeFavorite(s, navFrom).subscribe(ObserverAdapter())
                    }
                    show()
                }
            }

            s.isMagazine() -> {
                val ownerProfile = FlipboardManager.instance.user.findMagazine(s.meta.magazineTarget)
                MagazineActions.showMagazineMenu(
                    activity,
                    s,
                    ownerProfile,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom
                )
            }

            s.isBoardWithNoRoot -> {
                SectionActions.showSectionOptions(activity, s, UsageEvent.MethodEventData.cover, navFrom)
            }

            s.isCoverStories || s.isBoard || s.isTopic() -> {
                TopicPickerSheet.show(activity, s, UsageEvent.MethodEventData.cover, navFrom)
            }
        }
    }

    fun openLayout() = SectionSheetHelper.showViewAllMembers(activity, section, "layout")

    fun openCover() = activity.openSectionById(section.remoteId, "magazine_cover")

    fun openItemDetail(item: FeedItem) = SocialActions.openItemDetail(
        activity,
        item,
        section, navContext, filter, isSponsoredStoryboard = feedItem?.isSponsoredStoryboard() ?: false
    )

    fun openSectionPage(navFrom: String) {
        // Sets the same flag a non-link item click sets, before the page opens.
        sectionState?.sectionFlags?.put(section, true)
        SocialActions.openSectionPage(activity, section, navFrom)
    }

    fun notifySubsectionSelected(subsection: ValidSectionLink) {
        // Without a listener, selecting a subsection does nothing.
        listener?.invoke(subsection)
    }

    /**
     * Leaves it to the system to choose an app that can view the parsed URL.
     */
    fun openUrl(url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

}
