/*
 * Lets the user long-press an item of a list or grid and drag it to a new place, with swiping
 * turned off. ItemTouchHelper drives it in a fixed order. onSelectedChanged notes where a drag
 * starts. onMove fires each time the dragged item passes over another; the adapter moves its data
 * then, and the last item passed over is kept. clearView fires on release and reports a drop only
 * when the item ended somewhere new, then resets the state for the next drag.
 */
package drag

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the user long-press an item of a list or grid and drag it to a new place. The adapter (a
 * DragListener) moves its data each time the dragged item passes over another, and hears where
 * the item was dropped.
 */
class DragItemCallback(
        private val adapter: DragListener,
        private val layoutManager: RecyclerView.LayoutManager,
        private val allowVerticalDragging: Boolean
) : ItemTouchHelper.Callback() {

    /**
     * onDragStateChanged hears every action state, the idle one at the end of a drag included.
     * onItemMoved must move the data itself, because onMove tells ItemTouchHelper the move already
     * happened.
     */
    interface DragListener {
        fun onDragStateChanged(state: Int)
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemDropped(draggedItemPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * The adapter position when the drag began; NO_POSITION between drags.
     */
    private var dragStartPosition = RecyclerView.NO_POSITION
    /**
     * Stays null until the dragged item has passed over another, which is how clearView tells a
     * real move from a press-and-release.
     */
    private var lastHoveredHolder: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled() = true

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Zero flags make this item impossible to pick up.
        if (!adapter.canDrag(viewHolder)) return 0
        var dragFlags = 0
        // Example: a vertical LinearLayoutManager with allowVerticalDragging false gets no flags
        // here or below, so nothing in it can be dragged.
        if (layoutManager is GridLayoutManager || layoutManager.canScrollHorizontally()) {
            dragFlags = dragFlags or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        }
        if (allowVerticalDragging) {
            dragFlags = dragFlags or ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onItemMoved(viewHolder, target)
        lastHoveredHolder = target
        // True makes ItemTouchHelper treat the two items as swapped and go on from the target's
        // place.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        adapter.onDragStateChanged(actionState)
        // Only the start of a drag, with a holder, resets the state; the idle state that follows a
        // drop passes a null holder.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragStartPosition = viewHolder.adapterPosition
            lastHoveredHolder = null
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // A drag that ends where it started (or never passed over another item) is no move.
        val hovered = lastHoveredHolder
        // The dragged item's position after all moves. Example: started at 2, passed over 3, then
        // back over 2; the drop position is 2, so no drop is reported even though an item was
        // hovered.
        val dropPosition = viewHolder.adapterPosition
        if (hovered != null && dragStartPosition != RecyclerView.NO_POSITION && dropPosition != dragStartPosition) {
            adapter.onItemDropped(dragStartPosition, viewHolder, dropPosition, hovered)
        }
        // Cleared so that the next drag cannot report this drag's start or hover target.
        dragStartPosition = RecyclerView.NO_POSITION
        lastHoveredHolder = null
    }
}
