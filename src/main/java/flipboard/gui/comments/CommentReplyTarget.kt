/*
 * Tells whether a reply goes to the whole thread or one comment.
 */
package flipboard.gui.comments

enum class CommentReplyTarget {
    REPLY_TO_THREAD,
    REPLY_TO_COMMENT,
}
