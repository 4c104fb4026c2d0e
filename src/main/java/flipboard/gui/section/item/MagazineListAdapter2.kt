/*
 * Shows a fixed list of feed items in a RecyclerView, one magazine item holder per entry, with
 * every holder created for the same section and bound with the "magazine" tag.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.holders.MagazineItemViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Adapter for a list of magazine items.
 */
class MagazineListAdapter2(private val section: Section,
                           private val magazineList: List<FeedItem>) : RecyclerView.Adapter<MagazineItemViewHolder>() {

    override fun onBindViewHolder(holder: MagazineItemViewHolder, position: Int) {
        // The position indexes straight into the list passed at construction, so the list must not
        // shrink without the adapter being notified.
        holder.bind( magazineList[position], "magazine", false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineItemViewHolder {
        // viewType is ignored, so every holder is built the same way.
        return MagazineItemViewHolder.create(section, parent, true)
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }
}
