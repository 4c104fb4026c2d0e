/*
 * View holder that inflates the no-more-videos layout; bind is empty, so the layout shows
 * unchanged for any row.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import app.resources.R.layout as ResourceIdsK

class VideoViewHolder2(parent: ViewGroup) : SectionViewHolder(
        LayoutInflater.from(parent.context).inflate(ResourceIdsK.noMoreVideos,
                parent, false)) {
    override fun bind(item: FeedRow) {
    }
}
