/*
 * Supplies a flip pager with up to two fixed pages, both built once in init. One is a cover page.
 * The other is a table of contents page with the user's avatar, name, magazine count,
 * notifications badge and buttons. The remote config value "tablet_toc_cover_type" decides whether
 * the cover page exists, and the companion turns it into the page count and positions.
 * Subscriptions to cover story updates, user changes and unread notification events are bound to
 * root and update views on the main thread. The show methods open the search, notifications and
 * profile dialog fragments.
 */
package app.toc

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import actions.bindTo
import androidx.viewpager.widget.PagerAdapter
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.common.StringUtils
import app.common.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UnreadNotificationsUpdated
import flipboard.service.User2 as User
import flipboard.util.ImageLoader
import resources.R
import ui.toc.TableOfContentsView

class TabletTocPagerAdapter(private val activity: FlipboardActivity, model: TabletTocActivity.TocViewModel, root: ViewGroup) : PagerAdapter() {
    private val coverPage: CoverPage
    private val tocPage: View
    private val avatarView: ImageView
    private val userNameView: FLTextView
    private val userInfoView: FLStaticTextView
    private val notificationsBadge: View

    init {
        // Inflate and configure cover page
        val inflater = activity.layoutInflater
        coverPage = inflater.inflate(R.layout.toc_cover_page, root, false) as CoverPage
        // Called once here so the cover has content before any update event arrives.
        coverPage.prepare()
        // The cover page shows the cover stories' image again each time they have loaded.
        FlipboardManager.instance.user.coverStories.itemEventBus.events().filter { it is Section.ItemUpdate.EndMarker }
            .observeOnMainThread().bindTo(root).subscribe { coverPage.prepare() }

        // Inflate and configure TOC page
        tocPage = inflater.inflate(R.layout.toc_page, root, false)
        avatarView = tocPage.findViewById(R.id.toc_page_avatar)
        userNameView = tocPage.findViewById(R.id.toc_page_user_name)
        userInfoView = tocPage.findViewById(R.id.toc_page_user_info)
        notificationsBadge = tocPage.findViewById(R.id.toc_page_notifications_badge)
        val tocContainer = tocPage.findViewById<ViewGroup>(R.id.tocContainer)
        val toc = TableOfContentsView(activity, model, false, isTablet = true, pageSize = 10)
        tocContainer.addView(toc.view)
        // Set user name and set up automatic update on user change events
        bindUser(FlipboardManager.instance.user)
        // bindUser reads the current user from FlipboardManager when each event arrives, not from
        // the event, so the page follows whichever user is current.
        User.changes.events()
            .observeOnMainThread()
            .doOnNext { bindUser(FlipboardManager.instance.user) }
            .bindTo(root)
            .subscribe()
        // The filter and cast let only UnreadNotificationsUpdated events through to
        // onUnreadUpdated, which runs on the main thread because it changes view visibility.
        User.eventBus.events()
            .filter { it is UnreadNotificationsUpdated }
            .map { it as UnreadNotificationsUpdated }
            .observeOnMainThread()
            .doOnNext(::onUnreadUpdated)
            .bindTo(root)
            .subscribe()
        tocPage.findViewById<View>(R.id.avatarButton).setOnClickListener(::onAvatarClicked)
        tocPage.findViewById<View>(R.id.searchButton).setOnClickListener(::onSearchClicked)
        tocPage.findViewById<View>(R.id.notificationsButton).setOnClickListener(::onNotificationsClicked)
        // The profile button refreshes every section in the table of contents. The profile dialog
        // is opened by the avatar button.
        tocPage.findViewById<View>(R.id.profileButton).setOnClickListener { toc.refreshAllSections() }
    }

    private fun onUnreadUpdated(event: UnreadNotificationsUpdated) {
        // The event's contents are ignored, and the badge follows the user's current count. For
        // example, a count of 0 hides the badge and 3 shows it.
        notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadNotificationCount > 0) View.VISIBLE else View.GONE
    }

    private fun onAvatarClicked(view: View) {
        showProfile()
    }

    private fun onSearchClicked(view: View) {
        showSearch(null)
    }

    private fun onNotificationsClicked(view: View) {
        showNotifications()
    }

    fun showNotifications() {
        NotificationsFragment().show(activity, "notifications")
    }

    fun showSearch(searchQuery: String?) {
        SearchFragment.newInstance(searchQuery).show(activity, "search")
    }

    fun bindUser(user: User) {
        if (!user.needsFlipboardAccount()) {
            val account = user.findAccount("flipboard")!!
            // With no icon the default avatar is set directly. Otherwise the default avatar is the
            // placeholder while the icon loads with a crossfade.
            if (account.icon == null) {
                avatarView.setImageResource(R.drawable.default_avatar)
            } else {
                ImageLoader.newBuilder(activity)
                    .crossfade()
                    .placeholder(R.drawable.default_avatar)
                    .load(account.icon)
                    .into(avatarView)
            }
            userNameView.text = account.name
            val magazines = user.allMagazines
            if (magazines.isNotEmpty()) {
                val magazineCount = magazines.size
                val res = activity.resources
                // For example, 1 magazine uses magazine_count_one and 5 use n_magazines, and the
                // count (5) is formatted into the chosen string.
                val format = if (magazineCount == 1) {
                    res.getString(R.string.magazine_count_one)
                } else {
                    res.getString(R.string.n_magazines)
                }
                userInfoView.text = StringUtils.format(format, magazineCount)
                userInfoView.visibility = View.VISIBLE
            } else {
                // With no magazines, the info line is hidden rather than showing a count.
                userInfoView.visibility = View.GONE
            }
        } else {
            // Prompt user to complete sign in
            val res = activity.resources
            userNameView.text = res.getString(R.string.sign_in_prompt)
            userInfoView.text = res.getString(R.string.sign_in_description)
            userInfoView.visibility = View.VISIBLE
            // Resets the avatar, so a previously loaded image is not left in place.
            avatarView.setImageResource(R.drawable.default_avatar)
        }
    }

    fun showProfile() {
        ProfileDialogFragment().show(activity, "profile")
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The page views are kept and reused, so destroying a page only detaches it from the
        // container.
        container.removeView(`object` as View)
    }

    /**
     * The count and positions re-read remote config on every call, so they stay consistent with
     * one another for the same value.
     */
    override fun getCount(): Int = if (isCoverEnabled) 2 else 1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // With a cover, position 0 is the cover and 1 is the table of contents. Without one,
        // coverPosition is -1 and 0 is the table of contents. Any other position throws.
        val child = if (position == coverPosition) coverPage
        else if (position == tocPosition) tocPage
        else throw IllegalArgumentException("position doesn't exist: $position")

        container.addView(child)
        return child
    }

    /**
     * instantiateItem returns the view itself as the page key, so a view matches only its own
     * page.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    companion object {
        /**
         * Any value other than "no_cover" enables the cover page.
         */
        private val isCoverEnabled: Boolean
            get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        private val coverPosition: Int
            get() = if (isCoverEnabled) 0 else -1

        val tocPosition: Int
            get() = if (isCoverEnabled) 1 else 0
    }
}
