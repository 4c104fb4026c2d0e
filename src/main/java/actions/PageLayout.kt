/*
 * Declares a sealed layout whose subclasses supply grid size, column widths, origin, a wide flag,
 * a title and a label builder; the concrete methods only forward to those.
 */
package actions

import android.graphics.PointF

sealed class PageLayout {
    abstract fun getColumns(): Int
    abstract fun getRows(): Int
    abstract fun getOrigin(): PointF?
    abstract fun getColumnWidths(): IntArray
    abstract fun isWide(): Boolean
    abstract fun getTitle(): String?

    abstract fun buildLabel(start: Int, len: Int): String?

    // The names ImageLoader reads the same values by.
    fun originalUrl() = getTitle()
    /**
     * Width becomes buildLabel's start and height its len.
     */
    fun urlForSize(width: Int, height: Int) = buildLabel(width, height)
    fun width() = getRows()
    fun height() = getColumns()
    fun colors() = getColumnWidths()
    fun focusPoint() = getOrigin()
    fun isAnimatedWebP() = isWide()
}
