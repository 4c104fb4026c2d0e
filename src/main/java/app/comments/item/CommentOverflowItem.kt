package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.CommentaryResult

/**
 * Model item for an item displayed as an overflow for a comment.
 */
class CommentOverflowItem(val resultItem: CommentaryResult.Item, val position: Int) : CommentListItem(CommentItemType.COMMENT_OVERFLOW)
