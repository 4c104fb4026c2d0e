/*
 * Inflates the video_feed_row layout and fills it from a VideoItem2 row. The image goes through
 * ImageLoader into an FLMediaView, and the title and duration go through setTextOrHide. A click
 * listener hands the bound video to onClickVideo.
 */
package app.ui

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.common.setTextOrHide
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.util.ImageLoader

/**
 * A video row: its preview image, title and duration; a tap hands the video to onClickVideo.
 */
class VideoViewHolder(parent: ViewGroup, private val onClickVideo: (ValidItem<FeedItem>) -> Unit) :
        SectionViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.video_feed_row, parent, false)) {
    private val imageView: FLMediaView = itemView.findViewById(IdRes.video_feed_row_image)
    private val titleView: TextView = itemView.findViewById(IdRes.video_feed_row_title)
    private val durationView: TextView = itemView.findViewById(IdRes.video_feed_row_duration)

    override fun bind(row: FeedRow) {
        // The cast expects only VideoItem2 rows here; any other FeedRow throws ClassCastException.
        val video = (row as VideoItem2).videoItem
        ImageLoader.newBuilder(itemView.context).load(video.image).into(imageView)
        titleView.setTextOrHide(video.title)
        // The duration is read as seconds, so 125 is shown as "02:05"; a null duration passes null
        // through.
        durationView.setTextOrHide(video.duration?.let { DateUtils.formatElapsedTime(it) })
        // The listener is set again on every bind, so a reused row hands over the video it shows
        // now.
        itemView.setOnClickListener { onClickVideo(video) }
    }
}
