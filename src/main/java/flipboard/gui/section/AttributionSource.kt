package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that shows where an item comes from (its publisher or author) and can be drawn light on
 * dark.
 */
interface AttributionSource {
    fun bind(section: Section?, feedItem: FeedItem)

    fun setInverted(inverted: Boolean)
}
