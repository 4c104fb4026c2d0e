/*
 * Builds the home screen's bottom navigation: a ViewFlipper that holds one presenter view per
 * page, plus a row of nav buttons. The page index (0 home, 1 contents, 2 search, 3 notifications,
 * 4 profile) is the key shared by the page map, the flipper children and model.targetPageIndex.
 * Taps, back presses and showPage all go through selectPage, which ends the old page's impression,
 * marks the new button selected, starts the new impression and flips the view; choosing the page
 * already shown refreshes it instead. The notification count binder toggles the dot on the
 * notifications button, and destroy passes onDestroy to every presenter.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import ads.ProfileView
import flipboard.activities.BaseActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import notifications.NotificationListPage
import ui.explore.ExploreTab
import ui.toc.TableOfContentsView

/**
 * A bottom nav page: its usage key, its presenter and its nav button.
 */
private class PageEntry(
    val pageKey: String,
    val presenter: ScreenTrackable,
    val navHolder: BottomNavViewHolder
)

/**
 * Inflates one nav button and keeps its icon, unread dot and selection underline. Inflating
 * against the nav row with attachToRoot false gives the button the row's layout params, and the
 * controller adds it to the row itself.
 */
private class BottomNavViewHolder(
    context: Context,
    parent: ViewGroup,
    iconRes: Int,
    descRes: Int
) {
    val itemView: View = LayoutInflater.from(context).inflate(LayoutRes.bottom_nav_view, parent, false)
    private val icon: ImageView = itemView.findViewById(IdRes.bottom_nav_view_icon)
    private val dot: View = itemView.findViewById(IdRes.bottom_nav_view_dot)
    private val bottomLine: View = itemView.findViewById(IdRes.bottom_nav_view_bottom_line)

    init {
        icon.setImageResource(iconRes)
        // An unselected icon shows at 32% opacity, the same value setSelectedState uses when
        // deselecting.
        icon.alpha = 0.32f
        icon.contentDescription = context.getString(descRes)
    }

    fun setSelectedState(selected: Boolean) {
        icon.isSelected = selected
        icon.alpha = if (selected) 1.0f else 0.32f
        // INVISIBLE rather than GONE keeps the underline's space in the layout whether or not the
        // button is selected.
        bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    fun setDotVisible(visible: Boolean) {
        // The dot uses GONE, so a hidden dot takes no space.
        dot.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

class BottomNavController(
    activity: BaseActivity,
    private val model: HomeCarouselActivity.CarouselViewState,
    homeCarouselPresenter: HomeCarouselView,
    initialSection: String?
) {
    // View references
    @SuppressLint("InflateParams")
    val contentView: View
    /**
     * Children are added in page-index order, so displayedChild can be set straight from the
     * index.
     */
    private val viewFlipper: ViewFlipper
    /**
     * Assigned in init before any nav button is inflated against it.
     */
    private lateinit var bottomNavLayout: ViewGroup

    // Presenters for each screen
    private val tocPresenter: TableOfContentsView
    private val searchPresenter: ExploreTab
    private val notificationsPresenter: NotificationListPage by lazy { NotificationListPage(activity) }
    private val profilePresenter: ProfileView

    // Bottom nav view state holders
    private val homePage: PageEntry
    private val tocPage: PageEntry
    private val searchPage: PageEntry
    /**
     * Although lazy, this is first read when pagesByIndex is built in init, so the page, its
     * presenter and its button are created during construction, after bottomNavLayout has been
     * assigned.
     */
    private val notificationsPage: PageEntry by lazy {
        PageEntry("notifications", notificationsPresenter, BottomNavViewHolder(activity, bottomNavLayout, DrawableRes.bottom_nav_notifications, StringRes.bottom_nav_notifications_description))
    }
    private val profilePage: PageEntry
    /** Maps page index to page entry. */
    private val pagesByIndex: Map<Int, PageEntry>

    // Current state
    private var currentPage: PageEntry

    init {
        val inflater = LayoutInflater.from(activity)
        // Inflated without a parent, so the layout root's params are not applied here.
        contentView = inflater.inflate(LayoutRes.bottom_nav_ui, null)
        viewFlipper = contentView.findViewById(IdRes.bottom_nav_ui_view_flipper)
        bottomNavLayout = contentView.findViewById(IdRes.bottom_nav_ui_bottom_nav)

        // Create presenters
        tocPresenter = TableOfContentsView(activity, model, true)
        searchPresenter = ExploreTab(activity, viewFlipper, initialSection)
        profilePresenter = ProfileView(activity)

        // Create page entries (Notifications is created lazily)
        homePage = PageEntry(KEY_HOME, homeCarouselPresenter, BottomNavViewHolder(activity, bottomNavLayout, DrawableRes.bottom_nav_home, StringRes.bottom_nav_home_description))
        tocPage = PageEntry(KEY_TOC, tocPresenter, BottomNavViewHolder(activity, bottomNavLayout, DrawableRes.bottom_nav_toc, StringRes.bottom_nav_toc_description))
        searchPage = PageEntry(KEY_SEARCH, searchPresenter, BottomNavViewHolder(activity, bottomNavLayout, DrawableRes.bottom_nav_search, StringRes.bottom_nav_search_description))
        profilePage = PageEntry(KEY_PROFILE, profilePresenter, BottomNavViewHolder(activity, bottomNavLayout, DrawableRes.bottom_nav_profile, StringRes.bottom_nav_profile_description))

        // Map pages to their target page index values
        pagesByIndex = mapOf(
            0 to homePage,
            1 to tocPage,
            2 to searchPage,
            3 to notificationsPage,
            4 to profilePage
        )

        // mapOf keeps insertion order, so this is homePage. It only seeds currentPage so that
        // selectPage below has a previous page to deselect.
        currentPage = pagesByIndex.values.first()

        // Initialize view flipper and set up bottom nav
        for ((index, page) in pagesByIndex) {
            viewFlipper.addView(page.presenter.view)
            val view = page.navHolder.itemView
            view.setOnClickListener { v ->
                onPageTapped(page, index, v)
            }
            bottomNavLayout.addView(view)
        }

        // A targetPageIndex outside 0..4 fails construction with IllegalArgumentException.
        val initialIndex = model.targetPageIndex
        val initialPage = pagesByIndex[initialIndex]
            ?: throw IllegalArgumentException("Invalid page index: $initialIndex")
        // firstRun makes selectPage skip the refresh path and the impression end, even when the
        // initial page is home, which currentPage already points at.
        selectPage(initialIndex, initialPage, true)

        NotificationCountBinder.bindNotificationCount(activity, ::onNotificationsCountChanged)
    }

    private fun onNotificationsCountChanged(count: Int) {
        // A positive count shows the dot; zero or a negative count hides it.
        pagesByIndex[3]?.navHolder?.setDotVisible(count > 0)
    }

    /**
     * Runs when the active page is chosen again: home runs its back handling and the result is
     * ignored, contents and notifications scroll to the top, search selects sectionId, and profile
     * refreshes its board.
     */
    private fun refreshPage(pageEntry: PageEntry, sectionId: String?) {
        val presenter = pageEntry.presenter
        when (presenter) {
            is HomeCarouselView -> presenter.onBackPressed()
            is TableOfContentsView -> presenter.scrollToTop()
            is ExploreTab -> presenter.selectSection(sectionId)
            is NotificationListPage -> presenter.scrollToTop()
            is ProfileView -> presenter.refreshCurrentBoard()
        }
    }

    /**
     * The single path for changing pages. For example, tapping search while on home deselects
     * home, ends its impression, sets targetPageIndex to 2, starts search's impression with
     * category "bottom_nav" and shows flipper child 2.
     */
    private fun selectPage(index: Int, pageEntry: PageEntry, firstRun: Boolean, sectionId: String? = null, rootUsageCategory: String? = null) {
        if (!firstRun && pageEntry == currentPage) {
            // User tapped already active tab, refresh page
            refreshPage(currentPage, sectionId)
            return
        }

        // End impression for previous page
        currentPage.navHolder.setSelectedState(false)
        // On the first run no impression has been started yet, so none is ended.
        if (!firstRun) {
            currentPage.presenter.onImpressionEnd()
        }
        currentPage = pageEntry

        // Set new page state
        model.targetPageIndex = index
        pageEntry.navHolder.setSelectedState(true)
        pageEntry.presenter.onImpressionStart(sectionId, rootUsageCategory ?: "bottom_nav")
        viewFlipper.displayedChild = index
    }

    /**
     * Get the current displayed feed items from the active presenter
     */
    fun getDisplayedFeedItems(): List<FeedItem>? {
        val current = currentPage.presenter
        // Null unless home is the active page.
        return (current as? HomeCarouselView)?.feedItems
    }

    /**
     * Get the current active page name
     */
    fun getCurrentPageName(): String {
        val current = currentPage.presenter
        return when (current) {
            is HomeCarouselView -> current.currentSectionId.orEmpty()
            is TableOfContentsView -> "bottom_nav_page_toc"
            is ExploreTab -> "bottom_nav_page_search"
            is NotificationListPage -> "bottom_nav_page_notifications"
            is ProfileView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    /**
     * Get the currently visible feed section.
     * Returns null when the Home page is not the active page.
     */
    fun getCurrentSection(): Section? {
        val current = currentPage.presenter
        return (current as? HomeCarouselView)?.currentSection
    }

    // === Back navigation ===

    fun onBackPressed(): Boolean {
        val current = currentPage.presenter
        // Home handles back itself. From any other page, back switches to home and is always
        // reported as handled.
        return if (current is HomeCarouselView) {
            current.onBackPressed()
        } else {
            pagesByIndex[0]?.let { selectPage(0, it, false) }
            true // Consumed by tab switching
        }
    }

    // === Notifications tab support ===

    fun refreshNotifications() {
        // The notifications presenter was already created during init, so this does not construct
        // it.
        notificationsPresenter.refreshNotifications()
    }

    // === Tab switching ===

    /** Switch to a specific tab. No-ops if there is no page for the index. */
    fun showPage(index: Int, sectionId: String?, rootUsageCategory: String?) {
        // Goes through selectPage as a non-first run, so asking for the page already shown
        // refreshes it with sectionId instead.
        pagesByIndex[index]?.let { selectPage(index, it, false, sectionId, rootUsageCategory) }
    }

    fun showProfileEdu(tryShowEdu: (View) -> Boolean): Boolean {
        // Hands the profile button's view to the caller's callback and returns whatever the
        // callback reports.
        return tryShowEdu(profilePage.navHolder.itemView)
    }

    fun getTocNavView(): View = tocPage.navHolder.itemView

    /** Lets every page's presenter release what it holds. */
    fun destroy() {
        pagesByIndex.values.forEach { it.presenter.onDestroy() }
    }

    private fun onPageTapped(page: PageEntry, index: Int, view: View) {
        // Only a change of page is logged: a home_tab tap with the target page's key as method and
        // the current page's key as nav_from. A repeat tap only refreshes the page.
        if (page != currentPage) {
            val usageEvent = UsageEvent.create(EventAction.tap_action, EventCategory.general)
            usageEvent.set(CommonEventData.type, EventDataType.home_tab)
            usageEvent.set(CommonEventData.method, page.pageKey)
            usageEvent.set(CommonEventData.nav_from, currentPage.pageKey)
            usageEvent.submit(true)
        }
        selectPage(index, page, false)
    }

    companion object {
        /**
         * These keys fill the usage event fields; the notifications entry uses the literal
         * "notifications" where it is built.
         */
        private const val KEY_HOME = "home"
        private const val KEY_TOC = "toc"
        private const val KEY_SEARCH = "search"
        private const val KEY_PROFILE = "profile"
    }
}
