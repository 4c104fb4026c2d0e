package flipboard.gui.section

import flipboard.model.FeedItem

object SectionUtil {
    /** The name an item is credited to: its author, else its source domain, else [fallback]. */
    @JvmStatic
    fun extractAttributionText(item: FeedItem, fallback: String): String =
        item.authorDisplayName?.takeIf { it.isNotBlank() } ?: item.sourceDomain?.takeIf { it.isNotBlank() } ?: fallback
}
