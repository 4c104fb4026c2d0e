/*
 * Shows a group title row whose "view all" control appears only when the header has a section
 * link, and forwards that link to the listener when clicked.
 */
package tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R

internal class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: TvHomeView.Listener) : RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_home_group_header, parent, false)) {

    private lateinit var groupHeaderItem: GroupHeaderItem
    private val titleView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_group_header_title)
    private val viewAllView = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all)

    init {
        viewAllView.setOnClickListener { view -> onViewAllClick(eventHandler, view) }
    }

    /**
     * groupHeaderItem is kept for the click handler, which needs bind to have run first.
     */
    override fun bind(item: RowItem) {
        val groupHeaderItem = item as GroupHeaderItem
        this.groupHeaderItem = groupHeaderItem
        titleView.text = groupHeaderItem.title
        viewAllView.visibility = if (groupHeaderItem.sectionLink != null) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing when the bound header has no section link.
     */
    private fun onViewAllClick(eventHandler: TvHomeView.Listener, view: View) {
        groupHeaderItem.sectionLink?.let {
            eventHandler.onSectionLinkClick(it)
        }
    }
}
