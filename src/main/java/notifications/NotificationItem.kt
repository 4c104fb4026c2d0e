package notifications

import flipboard.model.FeedItem

/**
 * A row of the notifications list. [type] is the row's view type: 0 a notification (its
 * [feedItem]), 1 a header showing [text], 2 the loading row and 4 the network error row.
 */
class NotificationItem private constructor(val type: Int, val feedItem: FeedItem, val text: String? = null) {
    companion object {
        @JvmStatic
        fun fromFeedItem(feedItem: FeedItem) = NotificationItem(0, feedItem)

        @JvmStatic
        fun header(text: String) = NotificationItem(1, FeedItem(), text)

        @JvmStatic
        fun loadingItem() = NotificationItem(2, FeedItem())

        @JvmStatic
        fun noNetworkItem() = NotificationItem(4, FeedItem())
    }
}
