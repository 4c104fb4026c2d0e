/*
 * Lists feed items as storyboard tiles and diffs updates with FeedItem's callback; every holder in
 * one adapter uses the same tile class, picked by its AdTileType.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem

class FeedItemAdapter(private val adapterTileType: AdTileType) : ListAdapter<FeedItem, StoryboardTileViewHolder>(FeedItem.diffUtilItemCallback) {
    override fun onBindViewHolder(holder: StoryboardTileViewHolder, position: Int) {
        holder.tileController.bind(getItem(position))
    }

    /**
     * The viewType is ignored; only the adapter's tile type decides the view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StoryboardTileViewHolder(when (adapterTileType) {
            AdTileType.STANDARD_SQUARE -> SectionTileView(parent.context)
            AdTileType.TALL -> MediaTileView(parent.context)
    })
}
