package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Readies feed items for their pages.
 */
object PagePresenter {
    /** Marks the items of a storyboard group as shown within a storyboard. */
    @JvmStatic
    fun prepareStoryboard(item: FeedItem) {
        item.getItems()?.forEach { it.isStoryboardSection = true }
    }
}
