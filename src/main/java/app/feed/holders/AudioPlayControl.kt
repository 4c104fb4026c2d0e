/*
 * Drives the play/pause icon and the optional duration label on a feed item view. bind records the
 * current item and resets the icon to play. The icon is shown for audio or video items, and clicks
 * reach the action handler only for audio. Video items get a formatted duration. If the bound item
 * is audio when the view attaches, a listener on the shared audio manager switches the icon
 * between pause and play as playback changes, until the view detaches. hide clears both views
 * until the next bind.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.setTextOrHide
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager

class AudioPlayControl(itemView: View, private val actionHandler: SectionActionHandler) {
    private val playPauseIcon: ImageView = itemView.findViewById(IdRes.playbackPlayPauseIcon)
    /**
     * Nullable: a layout without a duration view skips the duration label.
     */
    private val durationView: TextView? = itemView.findViewById(IdRes.playbackDuration)

    private var currentItem: ValidItem<FeedItem>? = null
    /**
     * Stops the listener from being registered twice across repeated attaches, and lets detach
     * remove only what was added.
     */
    private var playbackListenerAdded = false

    init {
        // The playback listener is added only if the bound item is audio at attach time, and is
        // removed at detach whenever it was added.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (currentItem is AudioItem && !playbackListenerAdded) {
                    FlipboardManager.instance.audioManager.addListener(::onPlaybackStateChanged)
                    playbackListenerAdded = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (playbackListenerAdded) {
                    FlipboardManager.instance.audioManager.removeListener(::onPlaybackStateChanged)
                    playbackListenerAdded = false
                }
            }
        })
    }

    private fun onPlaybackStateChanged(audioID: String?, playing: Boolean) {
        // The item may have been rebound to a non-audio item while the listener is registered;
        // such items are ignored.
        val audioItem = currentItem as? AudioItem<FeedItem> ?: return
        // Any other id, including null, shows play; for example, when another item starts playing,
        // this icon goes back to play.
        val isPlayingOrBufferingThisItem = audioItem.id == audioID
        playPauseIcon.setImageResource(if (isPlayingOrBufferingThisItem && playing) DrawableRes.pause else DrawableRes.play)
    }

    fun bind(item: ValidItem<FeedItem>?) {
        currentItem = item
        playPauseIcon.setImageResource(DrawableRes.play)
        val isAudio = item is AudioItem
        playPauseIcon.visibility = if (isAudio || item is VideoItem<*>) View.VISIBLE else View.GONE
        if (isAudio) {
            playPauseIcon.setOnClickListener { actionHandler.toggleAudio(item as AudioItem<FeedItem>) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // Passing a null listener does not reset clickability, so it is turned off explicitly.
            playPauseIcon.isClickable = false
        }

        // A video duration of 125 seconds becomes "02:05"; non-video items or a missing duration
        // hide the label.
        durationView?.setTextOrHide(
            (item as? VideoItem<FeedItem>)?.duration?.toLong()?.let { DateUtils.formatElapsedTime(it) }
        )
    }

    fun hide() {
        playPauseIcon.visibility = View.GONE
        durationView?.visibility = View.GONE
    }

}
