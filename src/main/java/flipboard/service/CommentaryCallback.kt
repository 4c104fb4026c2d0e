/*
 * Merges commentary fetched from the server into the FeedItems it was requested for, looked up by
 * item id, and passes each outcome on to an optional wrapped callback. On success, older Twitter
 * comments missing from the new payload are carried over before each item takes its new
 * commentary. On failure, the same fetch is re-issued after a delay with this same instance as the
 * callback, so the retry count carries across attempts.
 */
package flipboard.service

import android.util.Log
import app.common.FileUtil
import app.common.StringUtils
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLog

internal class CommentaryCallback(
        private val itemsById: HashMap<String, FeedItem>,
        private val manager: FlipboardManager,
        private val callback: ApiRequests.CommentaryRequestCallback?,
        private val socialIds: java.util.ArrayList<String>) : ApiRequests.CommentaryRequestCallback {

    /**
     * Counts failures across all attempts, because every retry reuses this instance.
     */
    private var retryCount: Int = 0

    override fun onSuccess(result: CommentaryResult?) {
        val r = result
        if (r != null) {
            val items = r.items
            if (items != null) {
                for (apiItem in r.items!!) {
                    val item = itemsById[apiItem.id]
                    // Ids in the response that were not requested are logged and skipped.
                    if (item == null) {
                        val log = manager.logger
                        if (log.loggingEnabled) {
                            Log.w(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "Null item for " + apiItem.id)
                        }
                        continue
                    }
                    val originalCommentary = item.commentary.commentary
                    val newCommentary = apiItem.commentary
                    // Merging happens only when both the existing and the new lists are present;
                    // otherwise the API item is applied unchanged.
                    if (originalCommentary != null && apiItem.commentary != null) {
                        val dedupedCommentary = java.util.ArrayList<Commentary>()
                        dedupedCommentary.addAll(newCommentary)
                        for (comment in originalCommentary) {
                            // Only old Twitter comments are candidates, and a tweet with empty
                            // text never matches a new comment, so such a tweet is always kept.
                            if ("twitter" == comment.service) {
                                // Keep tweets whose text is not already among the new comments.
                                val shouldAdd = newCommentary.none { it ->
                                    !FileUtil.isEmpty(comment.text) && !FileUtil.isEmpty(it.text) && comment.text == it.text
                                }
                                if (shouldAdd) {
                                    dedupedCommentary.add(comment)
                                    // Each carried-over tweet adds one; three kept tweets raise
                                    // the count by three.
                                    apiItem.commentCount++
                                }
                            }
                        }
                        apiItem.commentary = dedupedCommentary
                    }
                    item.setNewCommentary(apiItem)
                }
            }
        }
        // Runs even when the result is null, so the wrapped callback hears of every success.
        if (callback != null) {
            callback.onSuccess(r)
        }
    }

    override fun onFailure(msg: String) {
        val log = FlipLog.mainLogger
        if (log.loggingEnabled) {
            Log.w(FlipLog.registry.defaultTag, "Failed to get commentary: " + msg)
        }
        retryCount++
        val willRetry = retryCount <= 2 && manager.networkMonitor.isConnectedAndActive
        if (willRetry) {
            if (log.loggingEnabled) {
                Log.i(FlipLog.registry.defaultTag, "    retrying...")
            }
            manager.postDelayed(2000, object : Runnable {
                override fun run() {
                    retryFetch(manager, socialIds, this@CommentaryCallback)
                }
            })
        }
        if (callback != null) {
            // Reports, for example, "timeout;retrying:true" when a retry was scheduled.
            callback.onFailure(StringUtils.format("%s;retrying:%s", msg, willRetry))
        }
    }

    private fun retryFetch(manager: FlipboardManager, socialIds: java.util.ArrayList<String>, callback: CommentaryCallback) {
        manager.flapService.fetchCommentary(manager.user, socialIds, callback)
    }
}
