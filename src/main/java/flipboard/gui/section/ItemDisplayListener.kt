package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** Told which items a section page laid out, so that their display can be reported. */
interface ItemDisplayListener {
    /** The items now on screen in [section], reached from [originalNavFrom]. */
    fun updateVisibleItems(currentVisibleItems: List<FeedItem>, section: Section, originalNavFrom: String)

    /** The items laid out in round-up views (see [flipboard.gui.section.item.TrackedItemView]). */
    fun markRoundUpItems(roundUpItems: List<FeedItem>)
}
