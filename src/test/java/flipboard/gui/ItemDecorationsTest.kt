/*
 * Measures the offsets that three item decorations give each child of a real RecyclerView laid out
 * at 1000x1000 with 10x10 items. GridSpacingItemDecoration splits the horizontal gap between
 * neighbours in a row and gives top spacing to the rows after the first.
 * HorizontalSpacingDecoration puts half its spacing between items and edge spacing at the two
 * ends. SpacingItemDecoration offsets only the tops of the first row.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemDecorationsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A laid-out list of [count] small items; returns each item's offsets from [decoration]. */
    private fun offsets(count: Int, layoutManager: RecyclerView.LayoutManager, decoration: RecyclerView.ItemDecoration): List<Rect> {
        val list = RecyclerView(context)
        list.layoutManager = layoutManager
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = count
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply {
                        layoutParams = RecyclerView.LayoutParams(10, 10)
                    }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        // Exact 1000x1000 measure and layout make the list create and attach view holders for
        // every small item, so each position's holder can be found below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        return (0 until count).map { position ->
            val child = list.findViewHolderForAdapterPosition(position)!!.itemView
            // The decoration is called directly with a fresh State, outside the list's own layout
            // pass, and fills the empty Rect.
            Rect().also { decoration.getItemOffsets(it, child, list, RecyclerView.State()) }
        }
    }

    @Test
    fun gridSpacingSplitsEachGapBetweenNeighboursAndLeavesOuterEdgesAndFirstRowBare() {
        val manager = GridLayoutManager(context, 3)
        // item 3 spans the whole second row
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (position == 3) 3 else 1
        }
        val rects = offsets(5, manager, GridSpacingItemDecoration(context, 3, 6, 8))
        // With 3 columns and spacing 6, the asserted values give each item 6*2/3 = 4 px of side
        // offset: column 0 gets 0 and 4, column 1 gets 2 and 2, and column 2 gets 4 and 0. Item 3
        // fills its row and gets none, and item 4 starts the third row in column 0.
        assertEquals(listOf(0 to 4, 2 to 2, 4 to 0, 0 to 0, 0 to 4), rects.map { it.left to it.right })
        // Items 0 to 2 form the first row and get no top offset; items 3 and 4 are in later rows
        // and get 8.
        assertEquals(listOf(0, 0, 0, 8, 8), rects.map { it.top })
    }

    @Test
    fun horizontalSpacingGivesEdgeSpacingOnlyAtTheListEnds() {
        val rects = offsets(3, LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false),
                HorizontalSpacingDecoration(10, 16))
        // Each inner side gets half of 10, which is 5, and only the outer sides of the first and
        // last items get 16.
        assertEquals(listOf(Rect(16, 0, 5, 0), Rect(5, 0, 5, 0), Rect(5, 0, 16, 0)), rects)
    }

    @Test
    fun spacingDecorationOffsetsOnlyTheFirstRow() {
        val rects = offsets(4, GridLayoutManager(context, 2), SpacingItemDecoration(2, 12))
        // With 2 columns, items 0 and 1 are the first row and get a top offset of 12; items 2 and
        // 3 get none.
        assertEquals(listOf(12, 12, 0, 0), rects.map { it.top })
    }
}
