package media.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.resources.R
import b5.c2_2
import b5.k1_2
import b5.q_2
import b6.s0_2
import y6.u_2
import z6.p0_2

/**
 * Prepares playback of media from a URI and provides the metadata of the current media
 */
class MediaSessionCallback(
    context: Context,
    private val player: q_2
) : h5.a_2.i_2, h5.a_2.h_2 {

    /**
     * One shared empty instance is returned whenever there is no metadata, so the result is never
     * null.
     */
    companion object {
        /** Empty metadata object to use if there is no current media.  */
        private val emptyMetadata = MediaMetadataCompat.Builder().build()
    }
    private val dataSourceFactory = u_2(
        context,
        p0_2.m0(
            context,
            context.getString(R.string.app_name)
        )
    )

    private var currentMetadata: MediaMetadataCompat? = null

    override fun v(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {}

    override fun b(query: String, playWhenReady: Boolean, extras: Bundle?) {}

    /**
     * Only play and prepare from URI are supported, matching the actions declared below. The
     * metadata comes from the extras PlaybackManager sends, and stays null if they lack it.
     */
    override fun k(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        val mediaItem = k1_2.c_2()
            .j(uri)
            .a()
        val mediaSource = s0_2.b_2(dataSourceFactory).f(mediaItem)
        player.n(mediaSource)
        player.g0()
        player.a0()
    }

    override fun d(player: c2_2, command: String, extras: Bundle?, cb: ResultReceiver?) = false

    override fun u(player: c2_2): MediaMetadataCompat = when {
        // Empty metadata is returned when the player reports this condition, even if
        // currentMetadata is still set from an earlier item.
        player.d().t() -> emptyMetadata
        currentMetadata != null -> currentMetadata!!
        else -> emptyMetadata
    }

    /**
     * Advertises only URI playback, so requests by media id or by search are not offered.
     */
    override fun i() = PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun g(shuffle: Boolean) {}
}
