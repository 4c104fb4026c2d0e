/*
 * Shows a video feed item as a card with a thumbnail, title, publisher attribution, playback
 * duration and an overflow menu button, inflated from a layout into this ConstraintLayout. bind
 * fills each child from the item, and setTextOrHide hides any text view that has no value. The
 * overflow button opens the shared feed-item menu for the bound item and section.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.getThemeValue
import app.common.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.FeedItemMenu
import flipboard.model.FeedItem
import flipboard.service.Section
import app.resources.R.attr as ColorRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes

class VideoItemView2(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * inflate with this as the root attaches the layout and returns this, so rootView is the view
     * itself.
     */
    private val rootView = LayoutInflater.from(context).inflate(LayoutRes.item_video, this)
    private val overflowMenuButton: ImageView
    private val mediaView = findViewById<FLMediaViewGroup>(IdRes.item_video_media)
    private val titleView = findViewById<TextView>(IdRes.item_video_title)
    private val publisherView = findViewById<TextView>(IdRes.item_video_publisher_attribution)
    private val durationView = findViewById<TextView>(IdRes.item_video_playback_duration)
    private lateinit var videoItem: FeedItem

    override fun getView(): VideoItemView2 {
        return this
    }

    override fun setClickListener(f: Int, listener: View.OnClickListener) {
    }

    override fun setTopMargin(topMargin: Int): Boolean {
        // This needs the parent to give this view MarginLayoutParams; the margin is written
        // straight into them and true is returned.
        val outerLayoutParams: MarginLayoutParams = rootView.getLayoutParams() as MarginLayoutParams
        outerLayoutParams.topMargin = topMargin
        return true
    }

    override fun getItem(): FeedItem {
            return videoItem
        }

    companion object {
        /**
         * The view's context is cast to FlipboardActivity; flip, share and like are offered, and
         * mute is not.
         */
        private fun openItemDetail(videoItemView: VideoItemView2, item: FeedItem, section: Section, v: View?) {
            FeedItemMenu.showOverflowMenuWithDefaults(
                    videoItemView.context as FlipboardActivity,
                    videoItemView.getView(),
                    item,
                    section,
                    null,
                    null,
                    showFlip = true,
                    showShare = true,
                    showLike = true,
                    showMute = false)
        }
    }

    init {
        overflowMenuButton = findViewById<ImageView>(IdRes.item_video_overflow_menu)
    }

    override fun bind(firstItem: Section?, section: Section?, item: FeedItem?) {
        // Both the section and the item are needed; if either is null, the view is left unchanged.
        if (section == null) {
            return
        } else if (item == null) return
        videoItem = item

        val image = item.getAvailableImage()
        // Without an image, the media view keeps whatever it showed before.
        if (image != null) {
            mediaView.setImages(listOf(image), null, null)
        }

        titleView.setTextOrHide(videoItem.strippedTitle)

        val publisher1 = AttributionTextBuilder.build(
                context,
                section,
                item,
                context.getThemeValue(ColorRes.text_secondary),
                true, true, true)
        publisherView.setTextOrHide(publisher1)
        // duration, hidden when not positive
        val duration = ((videoItem.getDuration() as Number).toLong()).takeIf { it > 0 }
        // formatElapsedTime treats the value as seconds, so 125 is shown as 02:05.
        val durationStr = if (duration != null) DateUtils.formatElapsedTime(duration) else null
        durationView.setTextOrHide(durationStr)

        // The click handler captures the section and item from this bind call.
        overflowMenuButton.setOnClickListener {
            openItemDetail(this, item, section, it)
        }
    }

    override fun hasDivider(): Boolean {
        return false
    }
}
