/*
 * Turns an item's embedded section reference into a Section through the current user's
 * getOrCreateSection. It returns null when the item carries no section.
 */
package actions

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object SectionFactory {
    fun sectionFromItem(item: FeedItem): Section? =
        item.section?.let { section ->
            FlipboardManager.instance.user.getOrCreateSection(
                section.remoteid,
                section.feedType,
                section.title,
                section.service,
                section.image.originalURL,
                false
            )
        }
}
