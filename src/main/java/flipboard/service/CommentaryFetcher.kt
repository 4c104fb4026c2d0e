package flipboard.service

import app.common.subscribeOnIo
import flipboard.model.CommentaryResult
import flipboard.util.FlipLog

/**
 * Fetches the commentary (likes, comments, shares) of items by their activity ids and hands the
 * result to the caller; a failed fetch is logged and the caller hears nothing.
 */
class CommentaryFetcher {
    private val log = FlipLog.create("commentary")

    fun fetch(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        if (ids.isEmpty()) {
            return
        }
        FlipboardManager.requireInstance().flapClient.client.getCommentary(ids, true)
            .subscribeOnIo()
            .subscribe({ onFetchSuccess(it) }, { log.warn("commentary fetch failed: %s", it.toString()) })
    }
}
