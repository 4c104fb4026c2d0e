/*
 * Quote entry in the comment list: a commentary, the replied-to feed item and a position
 * defaulting to 0.
 */
package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(val quote: Commentary, val replyItem: FeedItem, val position: Int = 0) : CommentListItem(itemType = CommentItemType.QUOTE)
