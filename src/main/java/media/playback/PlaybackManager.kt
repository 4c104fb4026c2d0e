package media.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.common.StringUtils
import app.resources.R
import app.usage.AdTracker
import flipboard.media.MediaPlaybackService
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Connects to MediaPlaybackService lazily on the first play request and disconnects again once the
 * service reports no current media and an idle player.
 */
class PlaybackManager(private val context: Context) {

    /**
     * The [MediaBrowserCompat] that connects to the underlying [MediaPlaybackService]
     */
    private val browser = MediaBrowserCompat(
        context,
        ComponentName(context, MediaPlaybackService::class.java),
        ConnectionCallback(),
        null
    )

    /**
     * A control center for the player. We can send play, pause and seek requests here, and those are sent via
     * RPC to [MediaPlaybackService]. In addition, we are notified of changes to the state of the
     * player here as well.
     */
    private lateinit var mediaController: MediaControllerCompat

    /**
     * An AudioItem requested for playback while the browser was not connected yet.
     * It is played once [ConnectionCallback] is notified of the connection.
     */
    private var currentItem: AudioItem<FeedItem>? = null

    /**
     * The current playing media's id, used to determine when the user is requesting
     * a pause or a play. If the mediaId is not equal to the new AudioItem's id it means the user
     * wants to play something different and the item is played from its media URL.
     * If they are equal, the user wants to either pause or play.
     * Updated in [notifyListeners].
     */
    private var currentMediaId: String? = null

    /**
     * Registered listeners for notification of changes in playback state.
     */
    private val listeners = ArrayList<(String?, Boolean) -> Unit>()

    /**
     * The last tracked item, used to prevent double-posting of events
     */
    private var lastTrackedId: String? = null

    /**
     * Callback to provide changes in connection status to the [MediaBrowserCompat]
     */
    private inner class ConnectionCallback : MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            // The controller only exists after connecting, so every use of mediaController
            // elsewhere is guarded by browser.isConnected or runs from its callbacks.
            mediaController = MediaControllerCompat(context, browser.sessionToken)
            mediaController.registerCallback(PlaybackStateCallback())

            // If there was a request to play something while we were in the middle of connecting, do so now
            currentItem?.let(::playOrPause)
            // Cleared so that a later reconnect does not replay a stale request.
            currentItem = null
        }

        /**
         * Callback to provide changes in state of the [MediaControllerCompat] (a proxy for [MediaPlaybackService])
         * to the [MediaBrowserCompat]
         */
        private inner class PlaybackStateCallback : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                notifyListeners()
            }
        }
    }

    /**
     * Add [onPlaybackStateChanged] to be notified of the current media id and whether it is playing.
     * It is called immediately with the current state.
     */
    fun addListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        // The listener is added before the immediate call, so it also receives any notification
        // that follows. Duplicates are allowed and will each be invoked.
        listeners.add(onPlaybackStateChanged)
        // Notify immediately with current state
        val isItemPlaying = browser.isConnected
                && (mediaController.playbackState?.let { it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING} ?: false)
        onPlaybackStateChanged.invoke(currentMediaId, isItemPlaying)
    }

    fun removeListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        // Removal matches by function reference, so the same lambda instance passed to addListener
        // must be passed here.
        listeners.remove(onPlaybackStateChanged)
    }

    fun play(audioItem: AudioItem<FeedItem>, section: Section) {
        playAndTrack(audioItem, section)
    }

    /**
     * Play AudioItem [audioItem] from section [section].
     * Publishes a [UsageEvent.EventAction.playback] event.
     */
    fun playAndTrack(audioItem: AudioItem<FeedItem>, section: Section, filter: UsageEvent.Filter? = null) {

        // Consecutive requests for the same id, such as pause then resume, are tracked only once.
        // Switching to another item and back tracks again.
        if (audioItem.id != lastTrackedId) {
            val event = AdTracker.createUsageEvent(
                UsageEvent.EventCategory.item, UsageEvent.EventAction.playback,
                section, audioItem.legacyItem, audioItem.service
            )
            filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
            event.submit()

            lastTrackedId = audioItem.id
        }
        // Play item
        if (browser.isConnected) {
            playOrPause(audioItem)
        } else {
            // Only the latest request made while connecting is kept, and it is played once
            // onConnected runs.
            currentItem = audioItem
            browser.connect()
        }
    }

    /**
     * Play [item] from its media URL, unless it is already the current media, in which case the
     * transport controls act on it. Called from [playAndTrack] and [ConnectionCallback].
     */
    private fun playOrPause(item: AudioItem<FeedItem>) {
        // The same id sends one transport control to the current media, and playOrPause relies on
        // the service to decide whether that pauses or resumes. A different id starts new playback
        // from the URL and carries its metadata in the extras.
        when (item.id == currentMediaId) {
            true -> mediaController.transportControls.play()
            false -> {
                val bundle = Bundle()
                // This key must match the one MediaSessionCallback reads back in its play-from-URI
                // handler.
                bundle.putParcelable("flipboard.media.EXTRA_MEDIA_METADATA", MetadataFactory.create(item, context))
                mediaController.transportControls.playFromUri(Uri.parse(item.mediaUrl), bundle)
            }
        }
    }

    /**
     * Check whether the media for [audioItem] is currently being played back.
     */
    fun isPlayingItem(audioItem : AudioItem<FeedItem>): Boolean {
        return browser.isConnected
                && audioItem.id == currentMediaId
                && (mediaController.playbackState?.let { it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING } ?: false)
    }

    /**
     * Pause playback, if playing something
     */
    fun pause() {
        if (browser.isConnected) {
            // Does nothing if not connected, because then nothing can be playing.
            mediaController.transportControls.pause()
        }
    }

    /**
     * Notify all listeners of a new playback state/current musicId of the player.
     */
    private fun notifyListeners() {
        val newMediaId = mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        // A media id that goes from set to null while the state is STATE_NONE means playback
        // ended. Disconnecting here makes the next play go through connect again.
        if (currentMediaId != null && newMediaId == null) {
            // When the current media is cleared and the player is idle, disconnect the media browser from the service.
            val stateCompat = mediaController.playbackState
            if (stateCompat != null && stateCompat.state == PlaybackStateCompat.STATE_NONE) {
                browser.disconnect()
            }
        }
        currentMediaId = newMediaId
        val stateCompat = mediaController.playbackState
        // Buffering counts as playing, so the play/pause UI does not flicker while media loads.
        val isItemPlaying = stateCompat?.let { it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING} ?: false
        listeners.forEach({
            it.invoke(currentMediaId, isItemPlaying)
        })
    }

    companion object MetadataFactory {
        /**
         * Return the MediaMetadataCompat for AudioItem [item].
         */
        private fun create(item: AudioItem<FeedItem>, context: Context): MediaMetadataCompat = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.id)
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.mediaUrl)
            item.title?.let {
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it)
            }
            (item.artist ?: item.postedBy?.let {
                // Artist wins. Only without one is "posted by" formatted from postedBy, and with
                // neither no subtitle is set.
                StringUtils.format(context.getString(R.string.posted_by), it)
            })?.let {
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it)
            }
            item.description?.let {
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, it)
            }
            item.albumArtImage?.let {
                val displayMetrics = context.resources.displayMetrics
                // Album art asks for the best-fit URL for a 500x500 square at the screen's
                // physical dpi.
                val photoDiameter = 500
                it.getBestFitUrl(photoDiameter, photoDiameter, displayMetrics.xdpi, displayMetrics.ydpi)?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it)
                }
            }
        }.build()
    }
}
