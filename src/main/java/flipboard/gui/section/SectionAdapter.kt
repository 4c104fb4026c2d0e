/*
 * Builds each row in code as a horizontal layout of an image beside a stacked title and
 * description. The heading or entry layout is chosen from the row's type when the holder is made,
 * and the views are filled from the row's subclass when it is bound. Each of the three bound row
 * kinds gets a click listener that calls that row's onClick, so a tap runs whatever action the row
 * carries.
 */
package flipboard.gui.section

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.setTextOrHide
import flipboard.util.ImageLoader

/**
 * The rows of a section's content guide: headings (action rows) and entries (item rows) with an
 * image, a title and a description. A tap on a row runs its action.
 */
class SectionAdapter : RecyclerView.Adapter<SectionAdapter.RowHolder>() {
    /**
     * The list that positions are read from; it starts empty, so the adapter reports no rows until
     * setItems is called.
     */
    private var rows: List<SectionRow> = emptyList()

    class RowHolder(val row: LinearLayout, val imageView: ImageView, val titleView: TextView, val descriptionView: TextView) :
        RecyclerView.ViewHolder(row)

    /**
     * Only swaps the list reference; the RecyclerView sees the new rows through getItemCount and
     * onBindViewHolder the next time it lays out or is told the data changed.
     */
    fun setItems(items: List<SectionRow>) {
        rows = items
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The row's own type becomes the view type, so a holder is only recycled for rows of the same
     * type; type 0 gets the heading layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        // Sizes are given in dp and turned into pixels: at density 2.0 the padding is 16 px, and
        // the image below is 80 px square.
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        val imageSize = (40 * context.resources.displayMetrics.density).toInt()
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(padding, padding, padding, padding)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val imageView = ImageView(context)
        row.addView(imageView, LinearLayout.LayoutParams(imageSize, imageSize).also { it.marginEnd = padding })
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        val titleView = TextView(context)
        val descriptionView = TextView(context)
        texts.addView(titleView)
        texts.addView(descriptionView)
        // Width 0 with weight 1 gives the text column all the width the image and its end margin
        // leave.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (viewType == 0) {
            // Headings have no image and a bold title.
            imageView.visibility = View.GONE
            titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        }
        return RowHolder(row, imageView, titleView, descriptionView)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (val row = rows[position]) {
            is SectionActionRow -> {
                holder.titleView.setTextOrHide(row.title)
                holder.descriptionView.setTextOrHide(row.description)
                holder.row.setOnClickListener { row.onClick() }
            }
            is SectionItemRow -> {
                holder.titleView.setTextOrHide(row.title)
                holder.descriptionView.setTextOrHide(row.description)
                // A new builder is made on each bind, from the image view's context.
                val loader = ImageLoader.newBuilder(holder.imageView.context)
                // Picks the first picture source present: image, then validImage, then the icon
                // resource when it is not 0. With none, the drawable is cleared so a recycled
                // holder does not keep the previous row's picture.
                when {
                    row.image != null -> loader.load(row.image).into(holder.imageView)
                    row.validImage != null -> loader.load(row.validImage).into(holder.imageView)
                    row.icon != 0 -> holder.imageView.setImageResource(row.icon)
                    else -> holder.imageView.setImageDrawable(null)
                }
                holder.row.setOnClickListener { row.onClick() }
            }
            is SectionActionItem -> {
                holder.titleView.setTextOrHide(row.title)
                holder.descriptionView.setTextOrHide(row.description)
                // Puts the row's drawable at the start of the description; a resource id of 0 sets
                // no drawable on that side.
                holder.descriptionView.setCompoundDrawablesRelativeWithIntrinsicBounds(row.descriptionDrawableId, 0, 0, 0)
                // Action items show no image, whatever layout their view type chose.
                holder.imageView.visibility = View.GONE
                holder.row.setOnClickListener { row.onClick() }
            }
        }
    }
}
