/*
 * Holds the shared logic of the view history feature: recording viewed items, clearing history
 * after confirmation, deriving the title and source text that are stored, and showing the one-time
 * education tooltips. Global preferences hold three flags that tie these parts together. Recording
 * an item sets "view_history_has_items" and clearing history unsets it. Each tooltip shows only
 * while that flag is set and its own "seen" flag is not. The tooltips go through the user comms
 * presenter, or through a local popover when the config turns that API off. The presenter path
 * gets callbacks that mark a tooltip seen or, on error, remove both seen flags.
 */
package app.viewhistory

import android.content.Context
import android.view.View
import actions.UserCommsPresenter
import actions.getActivity
import app.R
import app.common.getColorCompat
import alerts.AlertBuilder as AlertDialogBuilder
import flipboard.gui.Popover
import flipboard.gui.section.SectionNavigator
import flipboard.history.ViewHistoryDatabase
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.ItemType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object ViewHistoryHelper {
    /**
     * The home tooltip also requires the general tooltip to be eligible: the general one unseen,
     * history non-empty, and the home one unseen.
     */
    private fun shouldShowHomeEdu() =  shouldShowEdu() && !GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_home_edu_seen", false)

    private fun shouldShowEdu() = !GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_edu_seen", false) &&
                                  GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_has_items", false)

    /**
     * The synthetic section is created under the same id that is then looked up on the current
     * user.
     */
    fun getViewHistorySection(context: Context): Section {
        SectionNavigator.createSyntheticSection("flipboard/synthetic/view_history", null, context.getString(R.string.view_history_section_title), null)
        return FlipboardManager.instance.getUser().getSectionById("flipboard/synthetic/view_history")
    }

    private fun markHomeEduSeen() {
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_home_edu_seen", true).apply()
    }

    private fun markEduSeen() {
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_edu_seen", true).apply()
    }

    /**
     * Returns true whenever the tooltip was eligible and a show was started, on either path.
     */
    fun showHomeEduTooltip(anchorView: View): Boolean {
        if (shouldShowHomeEdu()) {
            if (ConfigManager.getConfig().disableUserCommsApi)
                showTooltip(anchorView, R.string.view_history_home_edu_tooltip_text, ItemType.history_profile_tab_tooltip)
            else
                UserCommsPresenter.showUserComm(anchorView.getActivity(),
                                                "history_profile_tab_tooltip",
                                                anchorView,
                                                null,
                                                HomeEduResetOnError,
                                                HomeEduSeenAction
                )
            return true
        }
        return false
    }

    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu()) {
            // Without the user comms API the tooltip is marked seen as soon as it is posted;
            // otherwise EduSeenAction marks it.
            if (ConfigManager.getConfig().disableUserCommsApi) {
                showTooltip(anchorView, R.string.view_history_edu_tooltip, ItemType.history_tooltip)
                markEduSeen()
            } else
                UserCommsPresenter.showUserComm(anchorView.getActivity(),
                                                "history_tooltip",
                                                anchorView,
                                                null,
                                                TooltipEduResetOnError,
                                                EduSeenAction
                )
        }
    }

    fun confirmClearHistory(context: Context,
                            historyDatabase: ViewHistoryDatabase,
                            onClearCallback: () -> Unit) {
        // This tap event is submitted before the dialog opens, so it counts taps that are later
        // cancelled; only the positive button submits the confirmed event.
        val clearEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, EventCategory.general)
        clearEvent.set(CommonEventData.type, EventDataType.clear_view_history)
        clearEvent.set(CommonEventData.nav_from, "layout_nav_bar")
        clearEvent.submit()
        AlertDialogBuilder(context)
                .setTitle(R.string.view_history_clear_dialog_title)
                .setMessage(R.string.view_history_clear_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.clear) { _, _ ->
                    onClearCallback()
                    // The tables are cleared off the main thread after onClearCallback has already
                    // run on it. Resetting "view_history_has_items" stops the tooltips from
                    // showing until a new item is recorded.
                    FlipboardManager.instance.postInBackground {
                        historyDatabase.clearAllTables()
                        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_has_items", false).apply()
                    }
                    val confirmedEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, EventCategory.general)
                    confirmedEvent.set(CommonEventData.type, EventDataType.clear_view_history_confirmed)
                    confirmedEvent.set(CommonEventData.nav_from, "layout_nav_bar")
                    confirmedEvent.submit()
                }
                .show()
    }

    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // Conversion and insert run in a coroutine. Unsupported items give null and leave the
        // database and the has-items flag untouched. The flag is set only after the insert
        // returns.
        GlobalScope.async {
            ViewHistoryEntity.fromFeedItem(item)?.let {
                ViewHistoryDatabase.getInstance().getViewHistoryDao().insertItem(it)
                GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_has_items", true).apply()
            }
        }
    }

    /**
     * Prefers the title of the author's section link and falls back to the source domain, so an
     * item without an author link shows its domain instead.
     */
    fun getAuthorName(validItem: ValidItem<FeedItem>): String? {
        val authorName = (validItem as? AuthorInterface)?.authorSectionLink?.title
        return authorName ?: validItem.sourceDomain
    }

    fun getItemTitle(validItem: ValidItem<FeedItem>): String? {
        return when (validItem) {
            is PostItem -> validItem.title
            is SectionLinkItem -> validItem.title
            is VideoItem -> validItem.title
            else -> null
        }
    }

    private fun showTooltip(view: View, tooltipTextId: Int, tooltipType: ItemType) {
        val context = view.context
        // Building the popover is deferred to the view's message queue instead of running inside
        // the caller.
        view.post { showTooltipPopup(context, view, tooltipTextId, tooltipType) }
    }

    private fun showTooltipPopup(context: Context, anchorView: View, tooltipTextId: Int, tooltipType: ItemType) {
        // The dismiss handler captures this variable, so time_spent is added only once show() has
        // returned and set it: shown at 1000 ms and dismissed at 4500 ms gives 3500.
        var tooltipShownAt: Long? = null
        val onDismiss = {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, EventCategory.user_comm)
            usageEvent.set(CommonEventData.type, EventDataType.tooltip)
            usageEvent.set(CommonEventData.item_type, tooltipType)
            tooltipShownAt?.let {
                usageEvent.set(CommonEventData.time_spent, System.currentTimeMillis() - it)
            }
            usageEvent.submit(false)
        }
        val backgroundColor = context.getColorCompat(android.R.color.transparent)
        Popover(context, anchorView, Popover.Orientation.VERTICAL, true, backgroundColor, tooltipTextId, null, true, onDismiss).apply {
            setOutsideTouchable(true)
            consumeTouch = true
            show()
            tooltipShownAt = System.currentTimeMillis()
            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, EventCategory.user_comm)
            enterEvent.set(CommonEventData.type, EventDataType.tooltip)
            enterEvent.set(CommonEventData.item_type, tooltipType)
            enterEvent.submit(false)
        }
    }

    /** remove any flags in preferences to restart edu on error.  */
    private object HomeEduResetOnError : (Throwable) -> Unit {
        /**
         * Removes both seen flags, so after a failed show both tooltips become eligible again.
         */
        override fun invoke(t: Throwable) {
            with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
                remove("view_history_edu_seen")
                remove("view_history_home_edu_seen")
                apply()
            }
        }
    }
    private object HomeEduSeenAction : () -> Unit {
        override fun invoke() = ViewHistoryHelper.markHomeEduSeen()
    }
    private object TooltipEduResetOnError : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
                remove("view_history_edu_seen")
                remove("view_history_home_edu_seen")
                apply()
            }
        }
    }
    private object EduSeenAction : () -> Unit {
        override fun invoke() = ViewHistoryHelper.markEduSeen()
    }
}
