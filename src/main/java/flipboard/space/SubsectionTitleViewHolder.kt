/*
 * Shows one subsection title in the selected or unselected theme colour, with an underline visible
 * only when the title is selected and the adapter allows underlines.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.ValidSectionLink
import app.common.getThemeValue
import resources.R

// A clicked holder marks itself selected and reports its position to the adapter, which stores
// the new selection index and refreshes the formerly selected item.
internal class SubsectionTitleViewHolder(
    parent: ViewGroup,
    private val showUnderlineWhenSelected: Boolean,
    onPositionSelected: Function1<Int, Unit>
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_space_subsection_title, parent, false)) {
    /**
     * Colours are resolved from the theme once, when the holder is created.
     */
    private val selectedColor: Int
    private val unselectedColor: Int
    private val titleView: TextView
    private val underlineView: View

    init {
        selectedColor = itemView.context.getThemeValue(R.attr.colorQuaraVanActiveTitle)
        unselectedColor = itemView.context.getThemeValue(R.attr.colorQuaraVanTitle)
        titleView = itemView.findViewById(R.id.topic_space_subsections_bar_title_text)
        underlineView = itemView.findViewById(R.id.topic_space_subsections_bar_title_underline)
        titleView.setOnClickListener {
            applySelection(true)
            // adapterPosition can be NO_POSITION while the list is changing, and the adapter
            // ignores that value.
            onPositionSelected.invoke(adapterPosition)
        }
    }

    private fun applySelection(selected: Boolean) {
        titleView.setTextColor(if (selected) selectedColor else unselectedColor)
        // INVISIBLE keeps the underline's space in the layout whether it shows or not.
        underlineView.visibility = if (showUnderlineWhenSelected && selected) View.VISIBLE else View.INVISIBLE
    }

    fun bind(subsection: ValidSectionLink, selected: Boolean) {
        // Recycled holders may still carry an earlier selection, so every bind resets the look.
        applySelection(selected)
        titleView.text = subsection.title
    }
}
