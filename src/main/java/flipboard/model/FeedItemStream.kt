/*
 * Wraps an optional FeedItem list, exposed read-only with nullable elements.
 */
package flipboard.model

import base.Subscription

class FeedItemStream(stream: MutableList<FeedItem>?) : Subscription() {
    val stream: List<FeedItem?>?

    init {
        this.stream = stream
    }
}
