/*
 * Handles the result of removing an item from a magazine. On failure it shows an error in the
 * share panel on the main thread. On success it marks the section for a forced refresh, emits an
 * item-hidden event on the main thread and updates the local flip count.
 */
package actions

import android.util.Log
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.ApiRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.util.FlipLog

/**
 * Getter, so MagazineActions.log is read at each use.
 */
private val log get() = MagazineActions.log

class RemoveFromMagazineCallback(private val section: Section, private val item: FeedItem, private val activity: FlipboardActivity) : ApiRequests.RequestCallback<Map<String, Any>> {

    override fun onFailure(message: String) {
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "failure removing item from magazine: $message")
        }
        // UI work is posted to the main thread, since the callback may run elsewhere.
        SocialActions.instance.manager.runOnMain {
            activity.sharePanel.showError(0, activity.resources.getString(StringRes.remove_from_magazine_error))
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "item succesfully removed from magazine: $result")
        }
        // Forces the next load of the section to refresh so the removed item drops out.
        section.setForceRefresh(true)
        // The event carries the removed-from-magazine message for its listeners.
        FlipboardManager.requireInstance().runOnMain { FlipboardManager.requireInstance().user.userEvents.emit(User2.ItemHiddenEvent(item, StringRes.removed_from_magazine)) }
        FlipboardManager.requireInstance().user.updateLocalFlipCount(false)
    }
}
