/*
 * Gives only the first spanCount adapter positions, the top row of a grid, a top offset and every
 * other item zero offsets; with spanCount 3, positions 0, 1 and 2 are offset.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spanCount: Int, private val topOffset: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // only the first spanCount items get the top offset
        val index = parent.getChildAdapterPosition(view)
        // A view without an adapter position returns -1, which is below spanCount and so also gets
        // the offset.
        if (index < spanCount) {
            outRect.set(0, topOffset, 0, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }
}
