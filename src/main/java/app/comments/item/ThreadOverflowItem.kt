/*
 * Thread-overflow entry for the comment list, carrying only a position.
 */
package app.comments.item

import flipboard.gui.comments.CommentItemType

class ThreadOverflowItem(val position: Int) : CommentListItem(itemType = CommentItemType.THREAD_OVERFLOW)
