/*
 * Marks a comment list entry as the local commentary header for a feed item and optional section.
 */
package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeaderItem(val section: Section?, val item: FeedItem)
    : CommentListItem(itemType = CommentItemType.LOCAL_COMMENTARY_HEADER)
