package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.CommentaryResult

/**
 * Model class for the global commentary header item
 */
class GlobalHeaderItem(val commentaryResultItem: CommentaryResult.Item) : CommentListItem(CommentItemType.GLOBAL_COMMENTARY_HEADER)
