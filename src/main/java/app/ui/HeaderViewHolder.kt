/*
 * Inflates the feed header layout and shows a header row's title through setTextOrHide.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.common.setTextOrHide
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes

class HeaderViewHolder(parent: ViewGroup) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header, parent, false)) {
    private val titleView: TextView = itemView.findViewById(IdRes.feed_header_title)

    override fun bind(row: FeedRow) {
        // The cast throws for any row that is not a HeaderRow; the adapter creates this holder
        // only for HEADER rows.
        titleView.setTextOrHide((row as HeaderRow).title)
    }
}
