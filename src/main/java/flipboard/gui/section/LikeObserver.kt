package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** Restyles an action bar's like button when the liked state of the item it watches changes. */
internal class LikeObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.requireInstance().runOnMainThread { actionBar.updateButtonStates() }
    }
}
