/*
 * Adapts a flipboard Image to PageLayout: the URL, size, colours, focus point and still flag are
 * read once when the object is created. buildLabel asks the image for its best-fit URL for the
 * given indices.
 */
package actions

import android.graphics.PointF

import flipboard.model.Image

class ImageSource(private val image: Image): PageLayout() {
    private val largestUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    private val focusPoint: PointF? = image.focus
    private val still = image.isStill

    override fun getTitle() = largestUrl
    override fun getOrigin() = focusPoint
    override fun isWide(): Boolean = still
    override fun getColumns() = originalHeight
    override fun getRows() = originalWidth
    override fun getColumnWidths() = dominantColors
    /**
     * Unlike the cached fields, this calls the wrapped image on each invocation.
     */
    override fun buildLabel(rowIndex: Int, columnIndex: Int) = image.getBestFitUrl(rowIndex, columnIndex)
}
