/*
 * Shows a fixed list of magazine section items in a RecyclerView; each row is created by
 * MagazineItemViewHolder for the shared section and bound with the shared action handler.
 */
package flipboard.gui.section.item

import actions.SectionActionHandler
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section
import app.feed.holders.MagazineItemViewHolder
import app.feed.holders.SectionItem

class MagazineListAdapter(
        private val section: Section,
        private val actionHandler: SectionActionHandler,
        private val magazines: List<SectionItem>
) : RecyclerView.Adapter<MagazineItemViewHolder>() {
    override fun onBindViewHolder(holder: MagazineItemViewHolder, position: Int) {
        // Every row gets the same false flag and the "pagebox" string; only the item differs by
        // position.
        holder.bind(magazines[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineItemViewHolder {
        return MagazineItemViewHolder.create(section, parent)
    }

    /**
     * The count is read straight from the list given at construction.
     */
    override fun getItemCount(): Int = magazines.size

}
