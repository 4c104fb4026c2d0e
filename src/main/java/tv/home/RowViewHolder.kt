/*
 * Base holder for home rows; bind fills the view from a row model.
 */
package tv.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal abstract class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: RowItem)
}
