package flipboard.gui.section

import actions.SocialActions
import actions.getActivity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.setTextOrHide
import flipboard.gui.section.item.SectionTileView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The items similar to one in a section, in a row of tiles: each shows the item's image and
 * title, and a tap opens the item in that section.
 */
class SimilarItemAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) :
    RecyclerView.Adapter<SimilarItemAdapter.TileHolder>() {

    class TileHolder(val tile: SectionTileView) : RecyclerView.ViewHolder(tile)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileHolder(SectionTileView(context))

    override fun onBindViewHolder(holder: TileHolder, position: Int) {
        val item = items[position]
        val tile = holder.tile
        tile.tileItem = item
        tile.titleView.setTextOrHide(item.title)
        tile.primarySubTitleView.setTextOrHide(item.getAuthorDisplayName())
        tile.secondarySubTitleView.visibility = View.GONE
        ImageLoader.newBuilder(context).load(item.availableImage).into(tile.imageView)
        tile.setOnClickListener { SocialActions.openItem(item, section, it.getActivity(), "similar_items", false) }
    }

    override fun getItemCount(): Int = items.size
}
