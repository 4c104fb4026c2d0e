/*
 * Sealed list entries that carry a mutable Int value: a creator marker, or a section entry with an
 * optional undoable page detail.
 */
package ads

import flipboard.service.Section

sealed class ListItem(var value: Int) {

    class CreatorItem(value: Int) : ListItem(value) {
        override fun toString() = "CREATOR"
    }

    class SectionItem(value: Int, val section: Section) : ListItem(value) {
        var detail: UndoableFeedPage? = null
        override fun toString(): String = "${section.title} : ${section.remoteId}"
    }
}
