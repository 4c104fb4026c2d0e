/*
 * Shows the user's notifications section as a swipe-to-refresh list inside a FrameLayout that
 * serves as this page's view. When the section exists, its item events are filtered down to cache,
 * end and error markers and handled on the main thread; each one rebuilds the adapter rows and
 * sets the refresh spinner. Entering the page, swiping and tapping retry all call
 * refreshNotifications. Tapping a row opens a section, an item, comments or a URL, depending on
 * the notification type. The owner should call unsubscribe to dispose the event subscription.
 */
package notifications

import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import actions.CrashLogger
import actions.bindTo as bindTo2
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.activities.FlipboardActivity
import flipboard.gui.ScreenTrackable
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionNavigator
import flipboard.model.toValidItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator
import notifications.NotificationPresenter
import observers.ObserverAdapter
import resources.R
import app.common.observeOnMainThread

class NotificationListPage(private val activity: FlipboardActivity) : ScreenTrackable {

    private val container = FrameLayout(activity)
    /**
     * May be null; then no subscription is made, and refreshNotifications and markLatestRead do
     * nothing.
     */
    private val section: Section? = FlipboardManager.requireInstance().user.getNotificationsSection()
    private val adapter = NotificationsAdapter(activity)
    private val subscription: Disposable?
    private var pendingRefresh = false
    private val swipeRefresh: SwipeRefreshLayout
    private val listView: ListView
    private val itemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val notificationItem = adapter.getItem(position)
            // Rows of any type other than 0 ignore taps.
            if (notificationItem.type == 0) {
                adapter.updateNewestReadTimestamp(notificationItem.feedItem.dateCreated)
                val feedItem = notificationItem.feedItem
                val notificationType = feedItem.notificationType
                // Follow notifications, and notifications with no referred-by items, take the
                // final else branch, which uses sectionLinks or actionURL instead.
                if (notificationType != NotificationType.TYPE_FOLLOW && feedItem.hasReferredByItems()) {
                    // This visibility check applies only on this branch; the other branch
                    // navigates regardless.
                    if (!activity.isVisible) {
                        return
                    }
                    // A magazine link is preferred, and the community link is only a fallback.
                    var sectionLink = feedItem.magazineSectionLink
                    if (sectionLink == null) {
                        sectionLink = feedItem.communitySectionLink
                    }
                    // An add notification with a link opens that section. If the notification is
                    // not grouped, the first referred-by item is then opened inside it 500 ms
                    // later.
                    if (notificationType == NotificationType.TYPE_ADD && sectionLink != null && notificationItem.feedItem.hasReferredByItems()) {
                        SectionNavigator.sectionFromLink(sectionLink).openSection(activity, "notification_list")
                        if (!feedItem.grouped) {
                            val section = FlipboardManager.requireInstance().user.getOrCreateSectionForLink(sectionLink)
                            val referredByItem = notificationItem.feedItem.referredByItems?.get(0)
                            referredByItem?.toValidItem()?.let { item ->
                                FlipboardManager.requireInstance().postDelayedFunction(500) {
                                    SectionItemNavigator.openItem(item, section, 0, null, activity, false, null, "notification_list")
                                }
                            }
                        }
                    } else if (notificationType != NotificationType.TYPE_ADD && notificationType != NotificationType.TYPE_ACCEPTED_YOUR_INVITE || sectionLink == null) {
                        // Reached when the type is neither ADD nor ACCEPTED_YOUR_INVITE, or when
                        // there is no link, because && binds tighter than ||. Milestone and stats
                        // notifications with an actionURL go to the URL handler, and everything
                        // else opens comments.
                        if (feedItem.actionURL != null && (notificationType == NotificationType.MILESTONE || notificationType == NotificationType.STATS)) {
                            val uri = Uri.parse(feedItem.actionURL)
                            FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null)
                        } else {
                            // Here section is the page's notifications section, because the local
                            // section at the add branch is out of scope.
                            FlipboardNavigator.openComments(activity, section, feedItem.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName)
                        }
                    } else {
                        // The only case left here is ACCEPTED_YOUR_INVITE with a non-null link,
                        // since ADD with a link was already taken by the first branch.
                        SectionNavigator.sectionFromLink(sectionLink).openSection(activity, "notification_list")
                    }
                } else {
                    val sectionLinks = feedItem.sectionLinks
                    if (sectionLinks != null && sectionLinks.isNotEmpty()) {
                        val sectionLink = feedItem.sectionLinks?.firstOrNull()
                        if (sectionLink != null) {
                            SectionNavigator.sectionFromLink(sectionLink).openSection(activity, "notification_list")
                        }
                    } else if (feedItem.actionURL != null) {
                        // Any exception while parsing or handling the URL is logged with that URL
                        // and is not rethrown.
                        try {
                            val uri = Uri.parse(feedItem.actionURL)
                            FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null)
                        } catch (e: Exception) {
                            CrashLogger.logException(e, feedItem.actionURL)
                        }
                    }
                }
            }
        }
    }

    init {
        // Inflated without attaching, then added to the container once wiring is done.
        val contentView = activity.layoutInflater.inflate(R.layout.notification_list_page, container, false)
        val emptyView = contentView.findViewById<View>(R.id.empty)
        contentView.findViewById<View>(R.id.settings).setOnClickListener { v: View -> onSettingsClick(v) }
        swipeRefresh = contentView.findViewById(R.id.swipe_container)
        listView = contentView.findViewById(R.id.notifications_list)
        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener { refreshNotifications() }
        swipeRefresh.setColorSchemeResources(R.color.light_blue_A200)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        // ListView shows this view whenever the adapter has no rows.
        listView.emptyView = emptyView
        contentView.findViewById<View>(R.id.pushSettings).setOnClickListener { v: View -> onPushSettingsClick(v) }
        contentView.findViewById<View>(R.id.retry).setOnClickListener { v: View -> onRetryClick(v) }
        container.addView(contentView)

        if (section != null) {
            // Only the marker events pass the filter. They are handled on the main thread, and the
            // observer returned by subscribeWith is kept so unsubscribe can dispose it.
            subscription = section.itemEventBus.events().bindTo2(container)
                    .filter { event -> isSectionUpdate(event) }
                    .observeOnMainThread()
                    .doOnNext { event ->
                        handleSectionEvent(section, event)
                    }.subscribeWith(ObserverAdapter())
        } else {
            subscription = null
        }
    }

    private fun onSettingsClick(v: View) {
        FlipboardNavigator.openUserFragment(activity, FlipboardManager.requireInstance().user.uid, "notification")
    }

    private fun onPushSettingsClick(v: View) {
        FLPreferenceActivity.startWithTarget(activity, FLPreferenceActivity.TargetScreen.PushNotifications)
    }

    private fun onRetryClick(v: View) {
        refreshNotifications()
    }

    private fun isSectionUpdate(e: Section.ItemUpdate): Boolean {
        return e is Section.ItemUpdate.CacheMarker || e is Section.ItemUpdate.EndMarker || e is Section.ItemUpdate.ErrorLoaded
    }

    private fun handleSectionEvent(section: Section, e: Section.ItemUpdate) {
        when (e) {
            is Section.ItemUpdate.CacheMarker -> {
                // An end-flagged cache marker leaves the spinner unchanged.
                if (!e.isEndFlag) {
                    setRefreshing(true)
                }
            }
            is Section.ItemUpdate.EndMarker -> {
                val items = section.items
                // For example, an end marker with 5 items marks them read, zeroes the notification
                // count and passes true, so maybeMarkRead then calls markNotificationsRead. With 0
                // items nothing is marked.
                val markRead = if (items.isNotEmpty()) {
                    FlipboardManager.requireInstance().markSectionItemsRead(section, items)
                    FlipboardManager.requireInstance().user.setNotificationCount(0)
                    true
                } else {
                    false
                }
                updateItems(section, markRead)
                setRefreshing(false)
            }
            else -> {
                // Only error events reach this branch because of the filter, and they rebuild rows
                // without marking anything read.
                updateItems(section)
                setRefreshing(false)
            }
        }
    }

    private fun maybeMarkRead() {
        // Depends on the value stored by the most recent updateItems call.
        if (pendingRefresh) {
            NotificationPresenter.markNotificationsRead(activity)
        }
    }

    fun refreshNotifications() {
        section?.let {
            // A false result means no refresh began, so the spinner is cleared here instead of
            // waiting for an end marker.
            val refreshStarted = FeedSectionUpdater.refresh(it, false, false, getConfigSetting().notificationFetchLimitOverride)
            if (!refreshStarted) {
                setRefreshing(false)
            }
            // Rows are rebuilt at once from current items, and passing false clears any pending
            // mark-read.
            updateItems(it, false)
        }
    }

    private fun updateItems(section: Section, pendingRefresh: Boolean = false) {
        // Hidden items are dropped before rows are built.
        val items = section.items.filter { itemFromServer -> !FlipboardManager.requireInstance().user.isItemHidden(itemFromServer, true) }
        val notificationItems = items.map { feedItem -> NotificationItem.fromFeedItem(feedItem) }
        val isConnected = FlipboardManager.requireInstance().networkMonitor.isConnected
        val showLoading = notificationItems.isEmpty() && section.isRefreshing
        val showNoNetwork = notificationItems.isEmpty() && !isConnected
        val showLoadingAtEnd = !section.isEphemeralSet && isConnected

        // Precedence is loading, then no network, then a trailing loading row. For example, an
        // empty section that is refreshing while offline shows only the loading row, and three
        // items while connected on a non-ephemeral section show four rows.
        val notificationItemsOrLoadingItem =
                if (showLoading)
                   listOf(NotificationItem.loadingItem())
                else if (showNoNetwork)
                    listOf(NotificationItem.noNetworkItem())
                else if (showLoadingAtEnd)
                    notificationItems + NotificationItem.loadingItem()
                else notificationItems

        adapter.setItems(notificationItemsOrLoadingItem)

        // Stored only after the adapter has its new rows.
        this.pendingRefresh = pendingRefresh
        maybeMarkRead()
    }

    override fun onEnterPage(usageSourceNav: String?, usageSourceNavDetail: String?) {
        // This runs before refreshNotifications, so it sees the flag left by the last update; the
        // refresh then resets it to false.
        maybeMarkRead()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit()
        refreshNotifications()
    }

    fun markLatestRead() {
        // The first item is treated as the newest. If the section is null or empty, nothing
        // changes.
        val latest = section?.items?.firstOrNull()?.dateCreated ?: return
        adapter.updateNewestReadTimestamp(latest)
    }

    override fun getView(): View {
        return container
    }

    fun unsubscribe() {
        // Does nothing when no subscription was made because the section was null.
        subscription?.dispose()
    }

    fun scrollToTop() {
        // Scrolls to the first row, which is a loading or no-network row when that is all the list
        // shows.
        listView.smoothScrollToPosition(0)
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

}
