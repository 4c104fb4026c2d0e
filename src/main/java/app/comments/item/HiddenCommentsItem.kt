package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.Commentary
import flipboard.model.CommentaryResult

/**
 * Model class for an item that holds a list of comments hidden from the main list
 */
class HiddenCommentsItem(val resultItem: CommentaryResult.Item, val hiddenCommentsList: List<Commentary>) :
        CommentListItem(CommentItemType.HIDDEN_COMMENT_OVERFLOW)
