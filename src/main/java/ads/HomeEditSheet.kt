/*
 * Shows a bottom sheet listing the home favorites in order. Rows are reordered by dragging their
 * handle and removed with their button. The sheet works on its own copy of the list, taken at
 * construction, and mirrors each change through FavoritesManager as soon as a drag ends or a row
 * is removed. Every request sent sets a flag, and closing the sheet calls onSave only when that
 * flag is set.
 */
package ads

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.dimen as DimenRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import observers.ObserverAdapter

/**
 * A sheet for editing the favorites of the home carousel: each favorite is a row that its handle
 * drags to another place and whose button removes it. Each change is sent as it is made; once the
 * sheet closes after a change, [onSave] runs.
 */
class HomeEditSheet(
    private val activity: FlipboardActivity,
    private val method: UsageEvent.MethodEventData,
    private val onSave: (() -> Unit)? = null
) {
    /**
     * Copied once, so the rows reflect this sheet's edits and not later changes made elsewhere.
     */
    private val favorites: MutableList<Section> = FavoritesManager.allFavorites().toMutableList()
    /**
     * Set by the first request sent, whether or not that request succeeds.
     */
    private var changed = false

    private inner class RowHolder(val row: ReorderableItemView) : RecyclerView.ViewHolder(row)

    private val adapter = object : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = favorites.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(ReorderableItemView(parent.context).apply {
            // A row takes the height it is given (it measures none of its own).
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(DimenRes.home_edit_row_height))
        })

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val section = favorites[position]
            holder.row.titleTextView.text = section.displayTitle
            holder.row.titleIconView.visibility = View.GONE
            holder.row.personalizeButton.visibility = View.GONE
            ImageLoader.newBuilder(activity).load(section.imageUrl).into(holder.row.itemImageView)
            // The position is read at click time, because a moved row keeps its holder without
            // being bound again.
            holder.row.removeButton.setOnClickListener { remove(holder.adapterPosition) }
        }
    }

    /**
     * Drags go only up and down; the swipe directions are 0, so rows can't be swiped away.
     */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        // Where the current drag began, or -1 when no drag is in progress.
        private var dragFrom = -1

        // Drags start only from the handle, through startDrag in show.
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // A single drag passes through several onMove calls, and only the first one records
            // the start. For example, dragging row 0 down two places calls onMove for 0 to 1 and
            // then 1 to 2, and clearView then sends one move from 0 to 2.
            if (dragFrom == -1) dragFrom = from
            // The list changes together with the adapter, so positions keep matching the rows.
            favorites.add(to, favorites.removeAt(from))
            adapter.notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val to = viewHolder.adapterPosition
            // One move is sent per drag, from where the row was picked up to where it was dropped.
            if (dragFrom != -1 && to != RecyclerView.NO_POSITION && dragFrom != to) {
                send(FavoritesManager.moveFavorite(dragFrom, to))
            }
            // Reset so that the next drag records its own start.
            dragFrom = -1
        }
    })

    private fun remove(position: Int) {
        // A row that has already been removed, or is not laid out yet, has no position and is
        // ignored.
        if (position == RecyclerView.NO_POSITION) return
        val section = favorites.removeAt(position)
        adapter.notifyItemRemoved(position)
        send(FavoritesManager.removeFavorite(section, "home_edit"))
    }

    private fun send(request: io.reactivex.rxjava3.core.Observable<*>) {
        changed = true
        // Subscribed on the IO scheduler and observed on the main thread, with ObserverAdapter
        // receiving the outcome.
        request.subscribeOnIo().observeOnMainThread().subscribe(ObserverAdapter())
    }

    fun show() {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        touchHelper.attachToRecyclerView(list)
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                (view as? ReorderableItemView)?.reorderHandleView?.setOnTouchListener { _, event ->
                    if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                        list.findContainingViewHolder(view)?.let { touchHelper.startDrag(it) }
                    }
                    // Returning false lets the touch continue on to the row's other handling.
                    false
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(list)
        // Closing the sheet without any change calls nothing.
        dialog.setOnDismissListener {
            if (changed) {
                onSave?.invoke()
            }
        }
        dialog.show()
        // Logged when the sheet opens, with the method that opened it.
        UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }
}
