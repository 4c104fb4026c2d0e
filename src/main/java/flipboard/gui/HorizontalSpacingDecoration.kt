package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A [RecyclerView] decoration that applies horizontal spacing
 * to its items.
 *
 * @param spacing the spacing between adjacent items
 * @param edgeSpacing the spacing between end edges of the recycler view and its first and
 *                    last items respectively
 */
class HorizontalSpacingDecoration(spacing: Int, private val edgeSpacing: Int = spacing) :
    RecyclerView.ItemDecoration() {
    /**
     * Each item gets half the gap on each inner side, so two neighbours add up to spacing; an odd
     * spacing loses 1px (for example 5 gives 2 + 2).
     */
    private val innerSpacing = spacing / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Without an adapter no offsets are set.
        val itemCount = parent.adapter?.itemCount ?: return
        val position = parent.getChildAdapterPosition(view)

        when (position) {
            // With a single item, position 0 wins, so its end side also gets edgeSpacing.
            0 -> outRect.set(
                edgeSpacing,
                0,
                if (itemCount == 1) edgeSpacing else innerSpacing,
                0,
            )

            itemCount - 1 -> outRect.set(
                innerSpacing,
                0,
                edgeSpacing,
                0,
            )

            else -> outRect.set(
                innerSpacing,
                0,
                innerSpacing,
                0,
            )
        }
    }
}
