package app.viewhistory

import actions.SectionActionHandler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Item holder for view history list rows: shows the item's title and where it is from, and a tap
 * opens the item from the view history section.
 */
class ViewHistoryItemHolder(itemView: View, private val actionHandler: SectionActionHandler) : RecyclerView.ViewHolder(itemView) {
    var item: ViewHistoryEntity? = null
        private set
    private val titleView = TextView(itemView.context)
    private val sourceView = TextView(itemView.context)

    init {
        (itemView as? ViewGroup)?.apply {
            addView(titleView)
            addView(sourceView)
        }
        itemView.setOnClickListener { item?.let { actionHandler.onItemClick(it.validItem, itemView, "view_history") } }
    }

    fun bind(entity: ViewHistoryEntity) {
        item = entity
        titleView.text = entity.title
        sourceView.text = entity.publisherName ?: entity.domainName
    }
}
