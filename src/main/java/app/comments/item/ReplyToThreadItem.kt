/*
 * Reply-to-thread button entry for the comment list, holding a feed item, a position and an
 * expanded flag.
 */
package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.FeedItem

class ReplyToThreadItem(val feedItem: FeedItem, val position: Int, val expanded: Boolean) : CommentListItem(itemType = CommentItemType.REPLY_TO_THREAD_BUTTON)
