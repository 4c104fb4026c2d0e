package flipboard.gui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarginViewGroupTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 40x20 view with margins left 1, top 2, right 3, bottom 4, already measured. */
    private fun child(): View = View(context).apply {
        layoutParams = ViewGroup.MarginLayoutParams(40, 20).apply { setMargins(1, 2, 3, 4) }
        measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY))
    }

    @Test
    fun childrenArePlacedInsideTheirMarginsAndReportTheSpaceTheyUse() {
        val v = child()
        // start: x from left + left margin, TOP gravity: y from top + top margin
        assertEquals(44, MarginViewGroup.layoutStart(v, 10, 0, 100, Gravity.TOP))
        assertEquals(listOf(11, 2, 51, 22), listOf(v.left, v.top, v.right, v.bottom))
        // end: right edge at right - right margin, BOTTOM gravity: bottom at bottom - bottom margin
        assertEquals(44, MarginViewGroup.layoutEnd(v, 100, 0, 100, Gravity.BOTTOM))
        assertEquals(listOf(57, 76, 97, 96), listOf(v.left, v.top, v.right, v.bottom))
        // placed from the end edge, the used width is negated so callers move leftward
        assertEquals(-44, MarginViewGroup.placeByDirection(v, 100, 0, 100, Gravity.TOP, false))
        // top with RIGHT gravity; any other horizontal gravity centres within the margins
        assertEquals(26, MarginViewGroup.layoutTop(v, 10, 0, 100, Gravity.RIGHT))
        assertEquals(listOf(57, 12, 97, 32), listOf(v.left, v.top, v.right, v.bottom))
        MarginViewGroup.layoutTop(v, 10, 0, 100, Gravity.CENTER_HORIZONTAL)
        assertEquals(29, v.left)
        // above bottom: bottom edge at bottom - bottom margin, LEFT gravity
        assertEquals(26, MarginViewGroup.layoutAboveBottom(v, 100, 0, 100, Gravity.LEFT))
        assertEquals(listOf(1, 76, 41, 96), listOf(v.left, v.top, v.right, v.bottom))
    }

    @Test
    fun goneAndMissingChildrenTakeNoSpaceAndMeasuringWithholdsMargins() {
        val gone = child().apply { visibility = View.GONE }
        assertEquals(0, MarginViewGroup.layoutStart(gone, 0, 0, 100, Gravity.TOP))
        assertEquals(0, MarginViewGroup.layoutTop(null, 0, 0, 100, Gravity.LEFT))
        assertEquals(0, MarginViewGroup.getMeasuredWidthWithMargins(gone))
        assertEquals(26, MarginViewGroup.getMeasuredHeightWithMargins(child()))

        val fill = View(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT).apply { setMargins(8, 5, 8, 5) }
        }
        MarginViewGroup.measureChildWithMargins2(fill,
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 50,
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0)
        assertEquals(134, fill.measuredWidth)
        assertEquals(90, fill.measuredHeight)
    }
}
