/*
 * Handles the result of sharing an item to a service. Failure logs a warning and shows a toast
 * built from the service. Success logs, submits a share usage event and, if the service has a
 * past-tense alert title, shows it and marks the item shared on the main thread.
 */
package actions

import android.util.Log
import app.usage.AdTracker.createUsageEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.FlipToast
import flipboard.gui.ServiceMessages
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.ApiRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

class ShareCallback(private val item: FeedItem, private val section: Section, private val service: ConfigService, private val navFrom: String?, private val activity: FlipboardActivity) : ApiRequests.RequestCallback<Map<String, Any>> {
    override fun onFailure(message: String) {
        // Both outcomes log to the SocialActions log, tagged with its name unless it is the main
        // log.
        val log = SocialActions.instance.log
        if (log.isEnabled) {
            Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "failed to share " + item.id + ": " + message)
        }
        FlipToast.showError(activity, ServiceMessages.shareErrorText(activity, service))
    }

    override fun onSuccess(result: Map<String, Any>) {
        val log = SocialActions.instance.log
        if (log.isEnabled) {
            Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "successfully shared " + item.id)
        }
        // Sections are counted under the section category, other items under item.
        val action = createUsageEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        if (item.isSection) {
            // For sections the method field holds the linked section's remote id, which may be
            // null.
            action.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
        }
        // navFrom may be null and is set as is.
        action.set(UsageEvent.CommonEventData.nav_from, navFrom)
        action.submit(true)
        val shareTitle = service.pastTenseShareAlertTitle()
        // With no title, neither the success panel nor setShared runs.
        if (shareTitle != null) {
            // Both steps run together on the main thread.
            FlipboardManager.requireInstance().runOnMainFunction {
                activity.sharePanel.showSuccess(shareTitle)
                item.setShared()
            }
        }
    }
}
