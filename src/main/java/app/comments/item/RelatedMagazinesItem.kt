/*
 * Comment list entry that carries a list of magazines under the related-magazines type.
 */
package app.comments.item

import flipboard.gui.comments.CommentItemType
import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>) : CommentListItem(itemType = CommentItemType.RELATED_MAGAZINES)
