/*
 * Builds one horizontal row of section tiles for the TV home list, and rebuilds it from scratch on
 * each bind. The constructor makes the LinearLayout that serves as itemView and makes it span the
 * list's width. bind takes the links from either grid row item, drops the old tiles and adds one
 * tile per link, up to columns. Each tile comes from createTile: a vertical layout with a 96 dp
 * image over a title of at most two lines, and a click that goes to the listener passed in.
 */
package tv.home

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.ViewUtils
import flipboard.model.ValidSectionLink
import flipboard.util.ImageLoader

/**
 * A row of up to [columns] section tiles, each an image above a title, sharing the row's width;
 * tapping a tile opens its section.
 */
internal open class SectionLinksRowViewHolder(parent: ViewGroup, private val eventHandler: TvHomeView.Listener, private val columns: Int) :
    RowViewHolder(LinearLayout(parent.context)) {

    private val row = itemView as LinearLayout

    init {
        row.orientation = LinearLayout.HORIZONTAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun bind(item: RowItem) {
        // Item types other than the two grid items give an empty list, so the row is only cleared.
        val links = when (item) {
            is SectionGridRowItem -> item.sectionLinks
            is PublisherGridRowItem -> item.sectionLinks
            else -> emptyList()
        }
        // A recycled holder still has the tiles of its previous item, so they are removed before
        // the new ones are added.
        row.removeAllViews()
        // A shorter last row keeps the tile width of the full rows.
        row.weightSum = columns.toFloat()
        // Each tile gets width 0 and weight 1 out of a weightSum of columns, so with columns 3
        // each tile takes a third of the row; links past columns are ignored.
        links.take(columns).forEach { row.addView(createTile(it), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun createTile(link: ValidSectionLink): LinearLayout {
        val context = row.context
        val padding = ViewUtils.dpToPx(8)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(96)))
            ImageLoader.with(context).load(link.image).loadImageView(imageView)
            addView(TextView(context).apply { text = link.title; gravity = Gravity.CENTER; maxLines = 2 })
            setOnClickListener { eventHandler.onSectionLinkClick(link) }
        }
    }
}
