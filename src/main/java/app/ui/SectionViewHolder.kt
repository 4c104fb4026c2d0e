/*
 * Sealed base for RecyclerView holders that each render a FeedRow through bind.
 */
package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(row: FeedRow)
}
