/*
 * Binds a section tile either from a typed section-link item or from a raw FeedItem. Both paths
 * share bindViews for the cover size and text, then load an image and set a click listener.
 * Because the listener is replaced on every bind, a recycled holder keeps no earlier tap target.
 * Holders are built through create, which inflates the tile layout and keeps the Section whose
 * remote id a raw item passes as its origin when opening its section.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.setTextOrHide
import app.resources.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * One magazine (or other section) tile of a horizontal list: cover image, title and author; a tap
 * opens it. squareImage draws the cover 1:1 (profiles and topics) instead of 4:5.
 */
class MagazineItemViewHolder private constructor(itemView: View, private val section: Section) : RecyclerView.ViewHolder(itemView) {
    private val imageView: FLMediaView = itemView.findViewById(R.id.magazine_item_tile_image)
    private val titleView: TextView = itemView.findViewById(R.id.magazine_item_tile_title)
    private val authorView: TextView = itemView.findViewById(R.id.magazine_item_tile_author)

    fun bind(item: ValidItem<FeedItem>, actionHandler: SectionActionHandler, squareImage: Boolean, navFrom: String) {
        val sectionLinkItem = item as? SectionLinkItem<FeedItem>
        // Title and author fall back separately to the legacy item, so a link item missing only
        // its author still shows its own title.
        bindViews(sectionLinkItem?.title ?: item.legacyItem.title,
                sectionLinkItem?.authorDisplayName ?: item.legacyItem.authorDisplayName, squareImage)
        val loader = ImageLoader.newBuilder(itemView.context)
        // The cover falls back to the legacy item's available image only when the link item has no
        // image of its own.
        if (sectionLinkItem?.image != null) loader.load(sectionLinkItem.image).into(imageView) else loader.load(item.legacyItem.availableImage).into(imageView)
        itemView.setOnClickListener { actionHandler.onItemClick(item, itemView, navFrom) }
    }

    /**
     * A tap does nothing when the item has no section or that section has no remote id.
     */
    fun bind(item: FeedItem, navFrom: String, squareImage: Boolean) {
        bindViews(item.title, item.authorDisplayName, squareImage)
        ImageLoader.newBuilder(itemView.context).load(item.availableImage).into(imageView)
        itemView.setOnClickListener { view ->
            item.section?.remoteid?.let { SectionNavigator.forSectionId(it).openSection(view.context, navFrom, section.remoteId, item.id) }
        }
    }

    private fun bindViews(title: String?, author: String?, squareImage: Boolean) {
        // Only a fixed positive width is scaled. MATCH_PARENT (-1), set by create when fillWidth
        // is on, leaves the height as laid out. For example, width 200 gives height 250 for a 4:5
        // cover, or 200 when square.
        val width = imageView.layoutParams.width
        if (width > 0) {
            imageView.layoutParams.height = if (squareImage) width else width * 5 / 4
        }
        // Runs before either bind path starts its image load.
        imageView.clear()
        titleView.setTextOrHide(title)
        authorView.setTextOrHide(author)
    }

    companion object Factory {
        /**
         * fillWidth makes the tile as wide as the list instead of its fixed tile width.
         */
        fun create(section: Section, parent: ViewGroup, fillWidth: Boolean = false): MagazineItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.magazine_item_tile, parent, false)
            if (fillWidth) {
                // With MATCH_PARENT, bindViews later skips the cover-height scaling.
                view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            return MagazineItemViewHolder(view, section)
        }
    }
}
