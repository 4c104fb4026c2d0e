/*
 * Picasso transformation that crops a bitmap to the width-by-height shape while keeping the focus
 * point in view. transform picks a scale, and when the source and target proportions differ it
 * draws the source into a new bitmap. The source is scaled to cover that bitmap and shifted by
 * horizontalOffset or verticalOffset, so the focus lands near the center without leaving an empty
 * edge. focus is taken as fractions of the image size. Equal proportions or a non-positive size
 * return the source unchanged.
 */
package actions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation
import kotlin.math.max

internal class FocusCropTransformation(private val width: Int, private val height: Int, val focus: PointF) : Transformation {

    /**
     * Returns a left offset of 0 or less. A focus in the first half gives 0, and a focus within
     * half a view of the far end aligns the far edges. Otherwise the focus is centered. Example:
     * view 100, image 200, focus at 180 gives 200-180 ≤ 50, so the offset is -100.
     */
    private fun horizontalOffset(bitmapLength: Int, scaledBitmapLength: Float, focusLocation: Float): Float {
        val halfScreenLength = (bitmapLength / 2).toFloat()
        return when {
            focusLocation <= halfScreenLength -> 0f // focus is in the left half of the screen
            scaledBitmapLength - focusLocation <= halfScreenLength -> bitmapLength - scaledBitmapLength // focus is in the right half of the screen
            else -> halfScreenLength - focusLocation // focus is centered
        }
    }

    /**
     * Same rule as horizontalOffset, on the vertical axis.
     */
    private fun verticalOffset(bitmapLength: Int, scaledBitmapLength: Float, focusLocation: Float): Float {
        val halfScreenLength = (bitmapLength / 2).toFloat()
        return when {
            focusLocation <= halfScreenLength -> 0f // focus is in the top half of the screen
            scaledBitmapLength - focusLocation <= halfScreenLength -> bitmapLength - scaledBitmapLength // focus is in the bottom half of the screen
            else -> halfScreenLength - focusLocation // focus is centered
        }
    }

    /**
     * Width, height and focus all go into the cache key, so different crops of one image are
     * cached separately.
     */
    override fun key() = "${width}x$height-focus-$focus"

    override fun transform(source: Bitmap): Bitmap {
        if (width == 0 || height == 0) throw IllegalArgumentException("width or height should not be zero!")

        // A source larger than the target on both sides keeps scale 1. Otherwise the target is
        // divided by the larger ratio, giving an output smaller than width by height. Example:
        // target 400x300 and source 200x300 give 2, and so a 200x150 output.
        val scaleFactor = if (source.width > width && source.height > height) {
            1f
        } else {
            max(width.toFloat() / source.width, height.toFloat() / source.height)
        }

        val scaledWidth = (width / scaleFactor).toInt()
        val scaledHeight = (height / scaleFactor).toInt()
        val widthScale = scaledWidth / source.width.toFloat()
        val heightScale = scaledHeight / source.height.toFloat()

        // Logged, not thrown. Non-positive sizes then skip cropping and return the source.
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            val e = IllegalStateException("Bad size in focused cropping")
            CrashLogger.logException(e, "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. Source size: ${source.width}x${source.height}")
        }

        // Generate a final bitmap, this is rather expensive
        if (widthScale != heightScale && scaledWidth > 0 && scaledHeight > 0) {
            val newBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, source.config
                    ?: Bitmap.Config.RGB_565)

            // Scale at which the source covers the output on both axes, with the longer side
            // overflowing and shifted. In the 200x150 example widthScale is 1 and heightScale 0.5,
            // so the source stays 200x300 and, with a focus y of 0.5, is drawn 75 higher.
            val scaleFactor = max(widthScale, heightScale)

            var scaledLeft = 0f
            var scaledTop = 0f
            // scaledRight and scaledBottom hold the drawn width and height, and the rectangle adds
            // them to the offsets.
            var scaledRight: Float
            var scaledBottom: Float

            if (widthScale < heightScale) {
                scaledRight = source.width * scaleFactor
                scaledBottom = scaledHeight.toFloat()
                scaledLeft = horizontalOffset(scaledWidth, scaledRight, scaledRight * focus.x)
            } else {
                scaledRight = scaledWidth.toFloat()
                scaledBottom = source.height * scaleFactor
                scaledTop = verticalOffset(scaledHeight, scaledBottom, scaledBottom * focus.y)
            }

            val targetRect = RectF(scaledLeft, scaledTop, scaledLeft + scaledRight, scaledTop + scaledBottom)
            val canvas = Canvas(newBitmap)
            canvas.drawBitmap(source, null, targetRect, null)
            // The source is recycled only when a new bitmap replaces it.
            source.recycle()

            return newBitmap
        }

        return source
    }

}
