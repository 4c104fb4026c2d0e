/*
 * Turns a section's items into pages and shows them in a FlipView, keeping the adapter's groups in
 * step with the section. restoreState wires the pager, the adapter and a subscription to
 * section.updates, and each relevant update rebuilds the groups through buildGroups.
 * setLoadingState marks the presenter active or inactive, which drives the tracker's enter, pause
 * and resume and decides which page view is active. onPageSelected moves the active page and asks
 * for more items when the loading page is reached. restoreState has to run before the pager shows
 * anything, and onDestroy ends the subscriptions and reports the visit.
 */
package flipboard.gui.section

import actions.ConfirmActionListener
import ads.MagazineActions
import ads.TopicNavigator
import ads.TopicPickerSheet
import ads.UndoableFeedPage
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import app.common.observeOnMainThread
import app.quaravan.QuaraVanView
import dialogs.DialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator
import io.reactivex.rxjava3.disposables.Disposable
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes

/**
 * Paged feed of a section: its items are grouped into pages by [GroupFactory] and shown one page
 * at a time in [pager]. A loading page closes the list while more items can be loaded, and
 * reaching it loads the next page of the feed.
 */
class SectionPresenter private constructor(
    private var navFrom: String,
    private val parentSection: Section?,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    private val filter: UsageEvent.Filter?,
    private val isInSectionActivity: Boolean,
    override val section: Section,
    subsectionLinks: List<ValidSectionLink>?,
    subsectionState: QuaraVanView.StateHolder?,
    onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val showUpButton: Boolean,
    private val loadsMore: Boolean,
    showSubsectionBar: Boolean,
    private val autoRefresh: Boolean,
    fullBleedHeader: Boolean,
    private val refreshable: Boolean,
    wrapPager: Boolean,
    private val ownsFlipView: Boolean,
    private val activityProvider: () -> FlipboardActivity
) : UndoableFeedPage {

    /** The form a topic space page builds: [parentSection] is the topic space when a tab opened it. */
    constructor(
        navFrom: String, parentSection: Section?, navFromSection: Section?, navFromItem: FeedItem?,
        filter: UsageEvent.Filter?, isInSectionActivity: Boolean, section: Section,
        subsectionLinks: List<ValidSectionLink>?, subsectionState: QuaraVanView.StateHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
        showBackButton: Boolean, isSmallScreenTablet: Boolean, isFirstPage: Boolean, allowAutoRefresh: Boolean,
        isLastPage: Boolean, allowRefresh: Boolean, useContentLayout: Boolean, getTopActivity: () -> FlipboardActivity
    ) : this(
        navFrom, parentSection, navFromSection, navFromItem, filter, isInSectionActivity, section, subsectionLinks,
        subsectionState, onSubsectionSelected, showBackButton, isSmallScreenTablet, isFirstPage, allowAutoRefresh,
        isLastPage, allowRefresh, useContentLayout, false, getTopActivity
    )

    /** The form a section screen builds, which owns the flip view it shows. */
    constructor(
        navFrom: String, navFromSection: Section?, navFromItem: FeedItem?, filter: UsageEvent.Filter?,
        isInSectionActivity: Boolean, section: Section, showToolbar: Boolean, canLoadDynamic: Boolean,
        tabsEnabled: Boolean, isHomeFeed: Boolean, mockHomeCarousel: Boolean, openSocialCard: Boolean,
        ownsFlipView: Boolean, activityProvider: () -> FlipboardActivity
    ) : this(
        navFrom, null, navFromSection, navFromItem, filter, isInSectionActivity, section, null, null, null,
        showToolbar, canLoadDynamic, tabsEnabled, isHomeFeed, mockHomeCarousel, openSocialCard, false, ownsFlipView,
        activityProvider
    )

    /**
     * Calls the provider on each read, so the activity used is whichever one it returns at that
     * moment.
     */
    private val activity: FlipboardActivity get() = activityProvider()

    val pager = FlipView(activityProvider())

    /**
     * With wrapPager, the pager sits inside a FrameLayout; that frame is what callers add to the
     * screen and what the refresh snackbar is shown on.
     */
    val contentView: View = if (wrapPager) FrameLayout(activityProvider()).apply { addView(pager) } else pager

    /**
     * One tracker per presenter, handed to the adapter as well, so the pages and this presenter
     * report into the same tracker.
     */
    private val tracker = SectionTracker(
        section = section, referringSection = navFromSection, pendingItem = navFromItem, filter = filter
    )

    /**
     * The adapter gets handlers for item clicks, menu items, the up arrow and the title (which
     * scrolls back to the first page), plus a callback that adds one to the tracker's flip count.
     */
    private val adapter = SectionViewAdapter(
        activityProvider(), section, parentSection, subsectionLinks, subsectionState, onSubsectionSelected,
        View.OnClickListener { openItem(it) },
        Toolbar.OnMenuItemClickListener { onMenuItemClick(it) },
        View.OnClickListener { goUp() },
        View.OnClickListener { pager.scrollToPage(0, true) },
        { tracker.setFlipCount(tracker.getFlipCount() + 1) },
        // The adapter hands this on as its pages' checkFollowing: the pages of a section screen show their follow controls.
        navFrom, true, fullBleedHeader || isInSectionActivity, false, tracker, showSubsectionBar, {}
    )

    /**
     * Kept so onDestroy can dispose every subscription made in restoreState.
     */
    private val subscriptions = mutableListOf<Disposable>()
    /**
     * Set the first time the presenter becomes active, so the section enter is reported once, and
     * section viewed is only reported when an enter was.
     */
    private var sectionEntered = false

    override var isActive: Boolean = false
        private set

    override val isPaged: Boolean
        get() = true

    /**
     * Every item on every page, flattened in page order.
     */
    override val feedItems: List<FeedItem>
        get() = adapter.groups.flatMap { it.items }

    override fun isRefreshing(): Boolean = section.refreshing

    override fun restoreState(bundle: Bundle?) {
        // The adapter and the listener are set before the groups, so the first page list is built
        // and shown through this pager.
        pager.adapter = adapter
        pager.addPageSelectedListener { page, _ -> onPageSelected(page) }
        // Updates arrive on the main thread, where the adapter and its views may be touched.
        subscriptions.add(section.updates.hide().observeOnMainThread().subscribe { onItemUpdate(it) })
        // With no kept pages, every visible item of the section is laid out from scratch.
        adapter.groups = buildGroups(emptyList())
        // A saved page index is only restored if it still exists: a saved 7 with 3 pages leaves
        // the pager where it is, and a null bundle restores nothing.
        bundle?.getInt(STATE_PAGE, 0)?.takeIf { it in 0 until adapter.count }?.let { pager.setCurrentPageIndex(it) }
    }

    override fun saveState(): Bundle = Bundle().apply { putInt(STATE_PAGE, pager.getCurrentPageIndex()) }

    override fun setLoadingState(isLoading: Boolean, isPaged: Boolean) {
        // Repeated calls with the same value do nothing, so the enter, resume and pause events are
        // not sent twice.
        if (isActive == isLoading) return
        isActive = isLoading
        // Only the page view now on screen changes here; onPageSelected keeps this right as the
        // user flips.
        pageAt(pager.getCurrentPageIndex())?.setActive(isLoading)
        if (isLoading) {
            // The first showing reports the section enter; later ones resume the paused tracker.
            if (sectionEntered) tracker.resume() else tracker.submitSectionEnter(section, navFrom)
            sectionEntered = true
            // With autoRefresh on, becoming active refreshes the section when the section reports
            // it is due.
            if (autoRefresh && section.shouldRefresh()) {
                FeedSectionUpdater.refreshSection(section, true, nglSetting)
            }
        } else {
            tracker.pause()
        }
    }

    override fun refresh() {
        // Back to the first page, with a snackbar to return to the page that was shown.
        val page = pager.getCurrentPageIndex()
        pager.scrollToPage(0, true)
        if (refreshable) {
            // Even when refreshable is false, the pager still goes back to the first page and the
            // snackbar is still shown.
            FeedSectionUpdater.refreshSection(section, false, nglSetting)
        }
        showUndoSnackbar(contentView, page)
    }

    override fun restoreScrollPosition(index: Int) {
        // Clamps the index into the page range: with 5 pages, 9 becomes 4; with no pages the range
        // is 0 to 0.
        pager.scrollToPage(index.coerceIn(0, maxOf(adapter.count - 1, 0)), false)
    }

    override fun dismiss() {
        // Later reports, such as section viewed in onDestroy and the navFrom of menu actions and
        // opened items, then carry "background".
        navFrom = "background"
    }

    override fun onDestroy() {
        // Clearing after disposing means a second onDestroy finds no subscriptions left to
        // dispose.
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        if (sectionEntered) tracker.submitSectionViewed(section, navFrom)
        // Only a presenter that owns the flip view takes it off the activity.
        if (ownsFlipView) {
            activity.setFlipView(null)
        }
    }

    private fun onItemUpdate(update: Section.ItemUpdate) {
        when (update) {
            // A load-more end appends pages after the ones shown; a full reload lays out all pages again.
            is Section.ItemUpdate.EndMarker -> {
                // With isEndFlag set, the pages already shown stay in place minus their loading
                // page, and new items are added after them; without it, the page list is rebuilt
                // from nothing.
                val kept = if (update.isEndFlag) adapter.groups.filter { it.pageType != Group.PageType.LOADING } else emptyList()
                adapter.groups = buildGroups(kept)
            }
            is Section.ItemUpdate.ErrorLoaded -> adapter.groups = buildGroups(adapter.groups.filter {
                it.pageType != Group.PageType.LOADING && it.pageType != Group.PageType.NO_CONTENT
            })
            else -> Unit
        }
    }

    /**
     * Groups the section's items that no page in [kept] holds yet into new pages after [kept],
     * closed by a loading page while more can be loaded, or a no-content page when nothing is shown.
     */
    private fun buildGroups(kept: List<Group>): List<Group> {
        val groups = kept.toMutableList()
        // Items already on a kept page are skipped, so a load-more only places the new ones.
        val shown = kept.flatMapTo(HashSet()) { it.items }
        // Hidden items never get a page.
        var remaining = section.items.filter { it !in shown && !section.isItemHidden(it) }
        val padding = activity.resources.getDimensionPixelSize(DimenRes.itemSpace)
        while (remaining.isNotEmpty()) {
            // GroupFactory returns a page and the items it used, and the loop goes on with the
            // rest: for 7 items where the first page takes 3, the next call gets 4.
            val (group, used) = GroupFactory.groupItems(section, remaining, groups, mutableListOf(), padding, padding, false)
            // A missing page, or one that used no items, would leave remaining unchanged, so the
            // loop stops there instead of repeating; those items stay off the pages.
            if (group == null || used.isEmpty()) break
            groups.add(group)
            remaining = remaining.filter { it !in used }
        }
        // The loading page closes the list only when more can be loaded: loadsMore is set and the
        // next page key is not blank.
        if (loadsMore && !section.nextPageKey.isNullOrBlank()) {
            groups.add(Group(Group.GroupType.LOADING))
        } else if (groups.isEmpty()) {
            // An empty list gets a single placeholder page: loading while a refresh is running, no
            // content otherwise.
            groups.add(Group(if (section.refreshing) Group.GroupType.LOADING else Group.GroupType.NO_CONTENT))
        }
        return groups
    }

    private fun onPageSelected(page: Int) {
        // Every laid-out page view is switched off first, so at most the selected one ends up
        // active.
        for (i in 0 until pager.childCount) {
            (pager.getChildAt(i) as? SectionPageView)?.setActive(false)
        }
        if (isActive) {
            pageAt(page)?.setActive(true)
        }
        // Reaching the loading page asks for the next page of the feed.
        val group = adapter.groups.getOrNull(page)
        // More is loaded only while no refresh is running, so flipping onto the loading page
        // during a refresh sends no second request.
        if (loadsMore && group?.pageType == Group.PageType.LOADING && !section.refreshing) {
            FeedSectionUpdater.loadMore(section, nglSetting)
        }
    }

    private fun pageAt(page: Int): SectionPageView? {
        // Looks for the page view holding the group at this index; returns null when the index is
        // past the pages or that page has no view laid out.
        val group = adapter.groups.getOrNull(page) ?: return null
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .firstOrNull { it is SectionPageView && it.group == group } as SectionPageView?
    }

    private fun openItem(view: View) {
        // The clicked view's tag must hold a FeedItem that converts to a valid item; other taps
        // are ignored.
        val item = (view.tag as? FeedItem)?.toValidItem() ?: return
        SectionItemNavigator.openItem(
            item, section, pager.getCurrentPageIndex(), activity = activity, shouldLog = isInSectionActivity,
            sourceView = view, navFrom = navFrom, filter = filter
        )
    }

    /** The section menu's follow, compose, personalize, favourite, mute source and report user items; the page handles report. */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true for each handled item. It returns false for other ids, and also when mute
        // source has no website key or report user has no profile user id.
        when (item.itemId) {
            IdRes.menu_follow -> {
                val user = FlipboardManager.requireInstance().user
                // isFollowing is read before the call: a followed section is unfollowed, and any
                // other is added at the end of the user's sections.
                if (section.isFollowing) {
                    user.unfollowSection(section, true, navFrom, section.adMetrics?.unfollow, null)
                } else {
                    user.addSectionAtEnd(section, true, true, navFrom, null, UsageEvent.MethodEventData.overflow_menu.name)
                }
                // The item (on every page built) offers what the next tap does, as the pages' menus set it up.
                val title = activity.getString(if (section.isFollowing) StringRes.unfollow_with_name else StringRes.follow_with_name, section.title)
                (0 until pager.childCount).mapNotNull { (pager.getChildAt(it) as? SectionPageView)?.headerView?.toolbar }
                    .forEach { it.setMenuItemTitle(IdRes.menu_follow, title) }
                // The tapped menu item gets the same title as the toolbars found among the pager's
                // children.
                item.title = title
            }
            // When the composer calls back, the section is refreshed.
            IdRes.menu_compose -> FlipboardNavigator.openComposer(activity, null, section.remoteId, 4861) { _, _, _ ->
                FeedSectionUpdater.refreshSection(section, false, nglSetting)
            }
            IdRes.menu_personalize -> TopicPickerSheet.show(activity, section, UsageEvent.MethodEventData.personalize, navFrom) {
                TopicNavigator.openFollowedTopic(activity, section, navFrom, it)
            }
            IdRes.menu_favorite -> MagazineActions.runWithLoadingDialog(
                FavoritesManager.addFavorite(section, navFrom), activity, navFrom, section,
                UsageEvent.EventDataType.add_to_home, UsageEvent.MethodEventData.overflow_menu, navFrom
            )
            // Mutes the host of the section's website key. If the key parses to a URI without a
            // host, nothing is muted, yet the click still counts as handled.
            IdRes.menu_mute_source -> Uri.parse(section.websiteKey ?: return false).host?.let {
                FlipboardManager.requireInstance().user.muteSourceDomain(it)
            }
            // The dialog's title is the menu item's own title, and the confirm listener gets the
            // profile user id.
            IdRes.menu_report_user -> DialogBuilder().setTitle(item.title).setPositiveButton(StringRes.report_button)
                .setNegativeButton(StringRes.cancel_button)
                .setCallback(ConfirmActionListener(section.profileUserId ?: return false, section, activity, "profile"))
                .show(activity, "report_user")
            else -> return false
        }
        return true
    }

    private fun goUp() {
        if (showUpButton) {
            // The up arrow acts as a system back press, and does nothing while the up button is
            // off.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    companion object {
        /**
         * Bundle key under which saveState stores the current page index and restoreState reads it
         * back.
         */
        private const val STATE_PAGE = "page"
    }
}
