/*
 * Describes a feed page that the host drives through refresh, loading-state, save and restore
 * calls. It also supplies a default snackbar that offers to undo a scroll to the top. The snackbar
 * restores the saved index through restoreScrollPosition, either with its own Snackbar and usage
 * logging or through the shared user-comms presenter, depending on configuration.
 */
package ads

import actions.UserCommsPresenter
import actions.activity
import android.os.Bundle
import android.view.View
import app.resources.R.string as StringRes
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import app.onboarding.NglExperiment
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A feed page that supports the undo-scroll-to-top snackbar.
 */
interface UndoableFeedPage {
    val section: Section
    val feedItems: List<FeedItem>

    fun refresh()
    fun dismiss()
    val isPaged: Boolean
    fun setLoadingState(isLoading: Boolean, isPaged: Boolean)
    fun isRefreshing(): Boolean
    fun saveState(): Bundle?
    fun onDestroy()

    fun restoreState(bundle: Bundle?)

    /** Whether the page is the one on screen, as [setLoadingState] last set it. */
    val isActive: Boolean
        get() = true

    /** The NGL setting the page was built under: a page built under another one is built again. */
    val nglSetting: Boolean
        get() = NglExperiment.shouldStartInNgl()
    /**
     * Receives the originalIndex passed to showUndoSnackbar when the user takes the undo action.
     */
    fun restoreScrollPosition(index: Int)

    fun showUndoSnackbar(view: View, originalIndex: Int): Snackbar? {
        // Nothing shows below the configured threshold: with a threshold of 10, index 12 offers
        // undo but index 5 returns null.
        if (originalIndex >= ConfigManager.config.undoScrollToTopThreshold) {
            if (ConfigManager.config.disableUserCommsApi) {
                val durationMs = 3500
                // This is captured before show, so the exit event's time_spent covers the whole
                // time on screen.
                val startTime = System.currentTimeMillis()
                var undoClicked = false

                // The duration is a custom length in milliseconds rather than one of the LENGTH_
                // constants.
                val snackbar = Snackbar.make(view, StringRes.undo_scroll_to_top_message, durationMs).apply {

                    addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                                set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                                set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                                if (undoClicked) {
                                    set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                                }
                                set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                                submit()
                            }
                        }
                    })
                    setAction(StringRes.undo_scroll_to_top_action) {
                        // This is set before dismissing so that onDismissed records the accept
                        // target. Inside apply, dismiss() resolves to the Snackbar, not the page.
                        undoClicked = true
                        restoreScrollPosition(originalIndex)
                        dismiss()
                    }
                    show()
                }

                // The enter event is logged right after show() and pairs with the exit event sent
                // from onDismissed.
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                    submit()
                }
                return snackbar
            } else {
                // This branch logs nothing itself and always ends by returning null, so callers
                // get no Snackbar to hold.
                UserCommsPresenter.instance.showUserComm(view.activity, "continue_where_you_left_off_snackbar", onAction = { _, _ ->
                    restoreScrollPosition(originalIndex)
                })
            }
        }
        return null
    }
}
