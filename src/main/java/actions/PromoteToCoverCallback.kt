/*
 * Handles the result of promoting an item to a magazine cover. Both outcomes write a debug line
 * and log a change_cover magazine edit, with 0 on failure and 1 on success.
 */
package actions

import ads.MagazineActions
import android.util.Log
import flipboard.service.ApiRequests
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

/**
 * A getter, so the log is looked up on each use.
 */
private val log get() = actions.MagazineActions.log

class PromoteToCoverCallback(private val section: Section, private val data: UsageEvent.MethodEventData, private val navFrom: String?) : ApiRequests.RequestCallback<Map<String, Any>> {
    override fun onFailure(message: String) {
        if (log.isEnabled) {
            // The tag is the plain FlipLog tag for the main log, else the tag plus the log's name.
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "promoting to cover has failed: $message")
        }
        // The final argument marks the result: 0 here, 1 on success.
        MagazineActions.logMagazineEdit(section, UsageEvent.EventDataType.change_cover, data, navFrom, 0)
    }

    override fun onSuccess(result: Map<String, Any>) {
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "item has been successfully promoted to cover: $result")
        }
        MagazineActions.logMagazineEdit(section, UsageEvent.EventDataType.change_cover, data, navFrom, 1)
    }
}
