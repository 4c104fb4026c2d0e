package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Helper to retrieve only the view holders for items
 * that are completely visible. Only works if
 * [RecyclerView] adapter and a [LinearLayoutManager]
 * are set.
 */
fun RecyclerView.getVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    // Any other layout manager, or none, gives an empty list.
    val layoutManager = (layoutManager as? LinearLayoutManager) ?: return listOf()

    val adapter = adapter ?: return listOf()
    val adapterItemCount = adapter.itemCount

    // No items therefore no visible items
    if (adapterItemCount == 0) return listOf()

    val lastItemIndex = adapterItemCount - 1

    // No completely visible item gives NO_POSITION (-1), which is clamped to 0, so the first item
    // may be returned even if it is only partly visible.
    val startIndex = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, lastItemIndex)
    val lastIndex = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, lastItemIndex)

    return mutableListOf<RecyclerView.ViewHolder>().apply {
        for (index in startIndex..lastIndex) {
            // Positions without an attached view holder are skipped.
            findViewHolderForAdapterPosition(index)?.let { add(it) }
        }
    }
}

/**
 * Sets the margins in a layout-direction aware way.
 */
fun ViewGroup.MarginLayoutParams.setMarginsRelative(
    startMargin: Int,
    topMargin: Int,
    endMargin: Int,
    bottomMargin: Int,
) {
    marginStart = startMargin
    this.topMargin = topMargin
    marginEnd = endMargin
    this.bottomMargin = bottomMargin
    // Resolves start/end into left/right right away for the current layout direction.
    resolveLayoutDirection(layoutDirection)
}
