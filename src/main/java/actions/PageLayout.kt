package actions

import android.graphics.PointF

/**
 * Abstract page geometry and labelling; each subclass supplies its own grid and column widths.
 */
sealed class PageLayout {
    abstract val columns: Int
    abstract val rows: Int
    abstract val origin: PointF
    abstract val columnWidths: IntArray
    abstract val isWide: Boolean
    abstract val title: String

    abstract fun buildLabel(start: Int, len: Int): String
}
