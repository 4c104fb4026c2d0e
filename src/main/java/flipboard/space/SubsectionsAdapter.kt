/*
 * Backs the subsection title list, holding the titles, the selected index and the callback that
 * reports a user's choice. setSubsections replaces all three and redraws every row; clicks reach
 * onPositionSelected through each holder.
 */
package flipboard.space

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.ValidSectionLink

internal class SubsectionsAdapter : RecyclerView.Adapter<SubsectionTitleViewHolder>() {
    /**
     * Public so the spacing decoration can find the last position.
     */
    val subsections: MutableList<ValidSectionLink> = ArrayList<ValidSectionLink>()
    private var selectedIndex = -1
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null
    private var underlineVisible = true

    private fun onPositionSelected(adapterPosition: Int) {
        // With 2 selected, tapping 4 sets the index to 4, refreshes row 2 to unselected and
        // reports subsections[4]; tapping 4 again does nothing.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        if (selectedIndex != adapterPosition) {
            val indexToDeselect = selectedIndex
            selectedIndex = adapterPosition
            if (indexToDeselect != -1) {
                notifyItemChanged(indexToDeselect)
            }
            onSubsectionSelected?.invoke(subsections[adapterPosition])
        }
    }

    override fun onBindViewHolder(
        holder: SubsectionTitleViewHolder,
        position: Int
    ) {
        holder.bind(subsections[position], position == selectedIndex)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SubsectionTitleViewHolder {
        // Each holder reads underlineVisible once, when it is created.
        return SubsectionTitleViewHolder(parent, underlineVisible, ::onPositionSelected)
    }

    fun setUnderlineVisible(showUnderline: Boolean) {
        underlineVisible = showUnderline
        notifyDataSetChanged()
    }

    fun setSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        selected: Int,
        onSubsectionSelected: (ValidSectionLink) -> Unit
    ) {
        this.onSubsectionSelected = onSubsectionSelected
        // The index is not range-checked; -1 means nothing is selected.
        this.selectedIndex = selected
        subsections.clear()
        subsections.addAll(newSubsectionsList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return subsections.size
    }
}
