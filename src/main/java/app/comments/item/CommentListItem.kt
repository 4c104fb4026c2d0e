package app.comments.item

import flipboard.gui.comments.CommentItemType

/**
 * Base class for items in the comment list
 */
sealed class CommentListItem(val itemType: CommentItemType)
