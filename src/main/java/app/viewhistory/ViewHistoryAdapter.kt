/*
 * Pages view-history entities into a RecyclerView, inflating one row layout per holder and binding
 * each loaded entity to it. It also reads the layout manager's visible range to report which
 * loaded entities are on screen, optionally widened by a margin on each side.
 */
package app.viewhistory

import android.view.LayoutInflater
import android.view.ViewGroup
import actions.SectionActionHandler
import androidx.recyclerview.widget.LinearLayoutManager
import app.resources.R.layout as ResourceIdsK
import flipboard.service.Section
import androidx.paging.PagingDataAdapter

class ViewHistoryAdapter(
    private val actionHandler: SectionActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section,
) : PagingDataAdapter<ViewHistoryEntity, ViewHistoryItemHolder>(ViewHistoryEntity.DIFF_CALLBACK) {
    fun getVisibleItems(preLoadCount: Int = 0): List<ViewHistoryEntity> {
        return if (itemCount == 0) {
            emptyList()
        } else {
            // Both ends are clamped into the list. For example, visible positions 3..7 with
            // preLoadCount 2 and 6 items give first 1 and last min(9, 5) = 5. A -1 "no position"
            // result from the layout manager also clamps to 0.
            val first = (layoutManager.findFirstVisibleItemPosition() - preLoadCount).coerceIn(0, itemCount - 1)
            val last = (layoutManager.findLastVisibleItemPosition() + preLoadCount).coerceIn(0, itemCount - 1)
            snapshot().items.subList(first, last + 1)
        }
    }

    override fun onBindViewHolder(holder: ViewHistoryItemHolder, position: Int) {
        // A null item, such as a placeholder that has not loaded yet, leaves the holder unbound.
        getItem(position)?.let(holder::bind)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryItemHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(ResourceIdsK.itemTiny, parent, false)
        return ViewHistoryItemHolder(itemView, actionHandler)
    }
}
