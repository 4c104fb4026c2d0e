/*
 * Row holders for a RecyclerView. One finds a ListView in its inflated row; the other wraps a
 * ScreenTrackable and uses that presenter's view as its row.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import resources.R

sealed class ExploreViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object

    class ListViewHolder(itemView: View) : ExploreViewHolder(itemView) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
    }

    class PresenterViewHolder(val presenter: ScreenTrackable) : ExploreViewHolder(presenter.view)
}
