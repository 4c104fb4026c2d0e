/*
 * Connects an ExoPlayer to a MediaSessionConnector. As the playback preparer it acts only on URI
 * requests, building a progressive media source and preparing the player. As the metadata provider
 * it reports the metadata that arrived with the last URI request, so onPrepareFromUri must run
 * before getMetadata has anything other than empty metadata to return.
 */
package media.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.resources.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Prepares playback of media from a URI and provides the metadata of the current media
 */
class MediaSessionCallback(
    context: Context,
    private val player: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {

    /**
     * One shared empty instance is returned whenever there is nothing to report.
     */
    companion object {
        /** Empty metadata object to use if there is no current media.  */
        private val emptyMetadata = MediaMetadataCompat.Builder().build()
    }
    /**
     * Built once per callback, using the app name as the HTTP user agent for every source it
     * creates.
     */
    private val dataSourceFactory = DefaultDataSourceFactory(
        context,
        Util.getUserAgent(
            context,
            context.getString(R.string.app_name)
        )
    )

    private var currentMetadata: MediaMetadataCompat? = null

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {}

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {}

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // Missing extras or a missing key store null, which makes getMetadata fall back to empty
        // metadata.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .build()
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        player.setMediaSource(mediaSource)
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    /**
     * Returning false tells the connector that no custom command is handled here.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) = false

    /**
     * An empty timeline wins, so stored metadata is reported only while the player holds media.
     */
    override fun getMetadata(player: Player): MediaMetadataCompat = when {
        player.currentTimeline.isEmpty -> emptyMetadata
        currentMetadata != null -> currentMetadata!!
        else -> emptyMetadata
    }

    /**
     * Only prepare and play from a URI are advertised, matching the one prepare method that does
     * work.
     */
    override fun getSupportedPrepareActions() = PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun onPrepare(shuffle: Boolean) {}
}
