package features

import flipboard.service.FlipboardManager

/**
 * Whether the favorites of the home carousel are on: they exist only where home is the carousel,
 * not the tablet table of contents.
 */
object FavoritesFlags {
    @JvmStatic
    fun isFavoritesEnabled(): Boolean = FlipboardManager.instance.getHomeMode() == FlipboardManager.HomeMode.HOME_CAROUSEL
}
