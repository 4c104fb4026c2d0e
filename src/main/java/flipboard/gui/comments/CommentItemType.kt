/*
 * Enumerates comment list view types: headers, quotes, comments, overflow rows, buttons and
 * related magazines.
 */
package flipboard.gui.comments

/**
 * Supported comment view types
 */
enum class CommentItemType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    QUOTE,
    THREAD_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    COMMENT,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES,
}
