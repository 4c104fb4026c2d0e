package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import app.common.ViewUtils
import flipboard.model.FeedItem
import kotlin.math.abs

/** An image item on a phone: the image with its title; it may fill the page to its edges. */
class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs) {
    companion object {
        /** The largest difference, as a share, between the image's and the area's aspect ratios. */
        private const val FULL_BLEED_RATIO_TOLERANCE = 0.25f

        /**
         * Whether the item's image can fill an area of [areaWidth] by [areaHeight] (fractions of
         * the screen) to its edges: the image allows it and its shape is close to the area's.
         */
        @JvmStatic
        fun canShowFullBleed(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean {
            val image = item.availableImage ?: return false
            if (!image.canShowFullBleed() || areaWidth <= 0f || areaHeight <= 0f) return false
            val areaRatio = ViewUtils.screenWidth() * areaWidth / (ViewUtils.screenHeight() * areaHeight)
            return abs(image.aspectRatio() - areaRatio) / areaRatio <= FULL_BLEED_RATIO_TOLERANCE
        }
    }
}
