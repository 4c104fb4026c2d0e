package actions

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.ConfigManager

import kotlin.math.abs

object FullBleedChecker {
    /**
     * Check for eligibility of an item/image to be displayed full bleed on the top of a fullpage
     * given its FeedItem, along with the ValidImage item, device width and device height
     *
     * @param item    the linked FeedItem that the ValidImage came from
     * @param image   the lead image that will be displayed at the top of the fullpage
     * @param deviceWidth  the pixel width of the device
     * @param deviceHeight the pixel height of the device
     */
    fun isFullBleedEligible(item: ValidItem<FeedItem>, image: ValidImage?, deviceWidth: Int, deviceHeight: Int) = when {
        // Items with a positive nsfw value are never shown full bleed.
        item.legacyItem.nsfw > 0 -> false
        image == null -> false
        // The image may be upscaled at most 2.5x per axis. For example, a width of 1080 requires
        // an original width of at least 432.
        !image.isSuitableForFullPage -> false
        (image.originalWidth * 2.5f) < deviceWidth -> false
        (image.originalHeight * 2.5f) < deviceHeight -> false
        // Eligible only when the image's aspect ratio is within the configured difference of the
        // device's aspect ratio. For example, 1080/1920 = 0.5625.
        abs(image.aspectRatio() - (deviceWidth.toFloat() / deviceHeight.toFloat())) < ConfigManager.getConfig().imageMaxFullBleedRatioDifference -> true
        else -> false
    }
}
