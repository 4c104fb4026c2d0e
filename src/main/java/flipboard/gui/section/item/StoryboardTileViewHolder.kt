/*
 * Wraps a storyboard tile for RecyclerView and builds one FeedItemBinder for it.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import app.feed.holders.FeedItemBinder

class StoryboardTileViewHolder(tile: BaseStoryboardTile) : RecyclerView.ViewHolder(tile) {
    val tileController = FeedItemBinder(tile)
}
