package flipboard.util

import app.viewhistory.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** Helpers about what the feed shows to the user. */
object FlipboardUtil {
    /** The items the user has not hidden, in their order. */
    @JvmStatic
    fun getDisplayableItems(items: List<FeedItem>): List<FeedItem> {
        val user = FlipboardManager.requireInstance().user
        return items.filter { !user.isItemHidden(it, true) }
    }

    /** Records that the user viewed the item: it goes into the view history. */
    @JvmStatic
    fun trackItemViewed(item: FeedItem) {
        ViewHistoryHelper.createAndInsertViewHistoryItem(item)
    }
}
