package display

import flipboard.model.FeedItem

/**
 * The style an item is shown in, as usage events report it.
 */
object ItemDisplayStyle {
    /** The item's own render style when its customizations give one, else its type. */
    @JvmStatic
    fun getDisplayStyle(item: FeedItem): String? = item.getItemRenderHints()?.style ?: item.type
}
