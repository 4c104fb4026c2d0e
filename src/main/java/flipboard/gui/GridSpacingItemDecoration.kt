/*
 * Adds RecyclerView item offsets so that grid columns get equal gaps between them and a gap
 * between rows, with no horizontal gutter at the grid's outer edges.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ViewUtils

/**
 * Grid spacing split evenly across the spans of a row.
 */
class GridSpacingItemDecoration(context: Context,
                                private val spanCount: Int,
                                private val horizontalSpacing: Int = ViewUtils.dpToPx(context, 2f),
                                private val verticalSpacing: Int = ViewUtils.dpToPx(context, 2f)) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) // item position
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
            // spanStart and spanEnd are the first and last columns the item covers; for a
            // full-width item they are 0 and spanCount-1.
            val spanStart = spanIndex % spanCount
            val spanEnd = (spanIndex + spanSize - 1) % spanCount
            // Each item gets horizontalSpacing*(spanCount-1)/spanCount in total, split so that
            // facing sides of neighbours add up to horizontalSpacing. With spacing 12 and 3 spans,
            // the columns get left/right 0/8, 4/4 and 8/0, which gives 12 between columns and 0 at
            // the edges.
            val smallPadding = horizontalSpacing * spanStart / spanCount
            val largePadding = horizontalSpacing - horizontalSpacing * (spanEnd + 1) / spanCount
            // In RTL the first column sits on the right, so the two sides swap.
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = largePadding
                outRect.right = smallPadding
            } else {
                outRect.left = smallPadding
                outRect.right = largePadding
            }

            /** set padding on top for all items past the first row */
            if (layoutManager.spanSizeLookup.getSpanGroupIndex(position, spanCount) > 0) {
                // A first-row item has span group 0 and gets no top gap.
                outRect.top = verticalSpacing
            }
        }
    }
}
