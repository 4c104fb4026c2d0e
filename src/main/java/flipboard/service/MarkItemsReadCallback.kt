/*
 * Finishes one mark-as-read request. On success it removes the sent items' ids from the manager's
 * pending set, clears the markingAsRead flag, and starts another request for the section if ids
 * are still pending. On failure it only clears the flag, so the items stay pending.
 */
package flipboard.service

import android.util.Log
import flipboard.model.FeedItem
import flipboard.util.FlipLog

/**
 * Handles the server's response to marking FeedItems as read.
 */
internal class MarkItemsReadCallback(private val items: MutableList<FeedItem>, private val manager: FlipboardManager, private val section: Section) : ApiRequests.RequestCallback<Map<String, Any>> {

    override fun onSuccess(stringStringMap: Map<String, Any>) {
        for (item in items) {
            manager.pendingReadItems.remove(item.id)
        }
        manager.markingAsRead.set(false)
        if (!manager.pendingReadItems.isEmpty()) {
            manager.markItemAsRead(section, null)
        }
    }

    override fun onFailure(msg: String) {
        val log = manager.logger
        val items = items
        if (log.loggingEnabled) {
            Log.w(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "failed to mark " + items.size + " items as read")
        }
        manager.markingAsRead.set(false)
    }
}
