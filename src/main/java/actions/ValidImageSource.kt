/*
 * Adapts a ValidImage to PageLayout in the same way as ImageSource, with fields read at
 * construction.
 */
package actions

import android.graphics.PointF
import android.util.DisplayMetrics

import flipboard.model.ValidImage

import app.common.ViewUtils

class ValidImageSource(private val image: ValidImage): PageLayout() {
    private val largestUrl = image.largestAvailableUrl
    private val originalWidth = image.originalWidth
    private val originalHeight = image.originalHeight
    private val dominantColors = image.dominantColors
    /**
     * The image's focus is turned into an android PointF, and an image with no focus leaves this
     * null.
     */
    private val focusPoint = image.focus?.let { focus -> PointF(focus.x, focus.y) }
    private val still = image.isStill

    override fun getTitle() = largestUrl
    override fun getOrigin() = focusPoint
    override fun isWide(): Boolean = still
    override fun getColumns() = originalHeight
    override fun getRows() = originalWidth
    override fun getColumnWidths() = dominantColors
    /**
     * The display's x and y dpi are read on each call and passed to the image along with the
     * indices, which picks its best-fit URL.
     */
    override fun buildLabel(rowIndex: Int, columnIndex: Int): String {
        val metrics: DisplayMetrics = ViewUtils.displayMetrics
        return image.getBestFitUrl(rowIndex, columnIndex, metrics.xdpi, metrics.ydpi)
    }
}
