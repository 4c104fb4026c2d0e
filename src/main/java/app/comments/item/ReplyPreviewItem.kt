package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * Model class for a comment in the comment list, along with the item and comment a reply targets
 */
class ReplyPreviewItem(
        val displayComment: Commentary,
        val replyItem: FeedItem,
        val position: Int,
        val replyComment: Commentary
) : CommentListItem(CommentItemType.COMMENT)
