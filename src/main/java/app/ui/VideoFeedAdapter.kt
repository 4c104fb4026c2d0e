/*
 * Keeps an ordered list of feed rows for a RecyclerView. It picks a holder for each row from the
 * row type's ordinal, and asks the action handler for more content when binding nears the end.
 * updateItems replaces the whole list, while addItem appends single videos.
 */
package app.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import actions.SectionActionHandler
import flipboard.activities.VideoItemType
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem

class VideoFeedAdapter(private val actionHandler: SectionActionHandler, private val onClickVideo: (ValidItem<FeedItem>) -> Unit) : RecyclerView.Adapter<SectionViewHolder>() {
    private val items = mutableListOf<FeedRow>()

    /**
     * Appends after whatever rows are already present and reports only that one insertion.
     */
    fun addItem(item: VideoUrlItem<FeedItem>) {
        items += VideoItem2(item)
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(sectionViewHolder: SectionViewHolder, position: Int) {
        sectionViewHolder.bind(items[position])

        // Once the bound row is within five of the last one, the next page of the section is asked
        // for on every bind; with a list of six or fewer rows this fires for every row.
        if (position + 5 >= items.size - 1) {
            actionHandler.loadMore()
        }
    }

    /**
     * viewType is the ordinal returned by getItemViewType, so values()[viewType] maps it back to
     * the row's own type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder = when (VideoItemType.values()[viewType]) {
        VideoItemType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
        VideoItemType.HEADER -> HeaderViewHolder(parent)
        VideoItemType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
        VideoItemType.NO_MORE_VIDEOS -> VideoViewHolder2(parent)
    }

    /**
     * Rebuilds in a fixed order: the current-video row if item converts, then the header, then
     * either one no-more-videos row or one VideoItem2 per video.
     */
    fun updateItems(item: FeedItem?, videos: List<VideoUrlItem<FeedItem>>, headerTitle: String) {
        items.clear()

        item?.toVideoItem(false)?.let {
            items.add(CurrentVideoInfo(it))
        }

        items += HeaderRow(headerTitle)

        if (videos.isEmpty()) {
            items += NoMoreVideosItem()
        } else {
            items += videos.map {
                VideoItem2(it)
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal
}
