/*
 * Supplies a title source with zero pages: every lookup returns no image and an empty title, and
 * every position counts as neither selectable nor enabled.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptySlidingTitleSource internal constructor() : SlidingTitleLayout.SlidingTitleSource {
    override val pageCount = 0
    override fun getImage(position: Int): Image? {
        return null
    }

    override fun getSecondaryImage(position: Int): Image? {
        return null
    }

    override fun getTitle(position: Int): String {
        return ""
    }

    override fun isSelectable(position: Int): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }
}
