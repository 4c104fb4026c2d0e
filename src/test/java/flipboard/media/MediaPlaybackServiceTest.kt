/*
 * Robolectric tests for media playback. The first creates MediaPlaybackService and checks its
 * notification channel. It also checks that only this app's package gets a browser root and that a
 * session token exists. The second drives MediaSessionCallback against a real ExoPlayer, preparing
 * a URI with metadata in the extras. It checks that playback starts buffering, that the metadata
 * is reported while that media is set, and that it is gone once the player is released.
 */
package flipboard.media

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import media.playback.MediaSessionCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaPlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun serviceOpensItsSessionToThisAppOnlyOnAQuietChannel() {
        // Only onCreate runs; the service is neither started nor bound.
        val controller = Robolectric.buildService(MediaPlaybackService::class.java).create()
        val service = controller.get()
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel("flipboard_media_playback")!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals("empty_root", service.onGetRoot(app.packageName, 1, null)!!.rootId)
        // A null root refuses the other package's browser connection.
        assertNull(service.onGetRoot("com.example.other", 2, null))
        assertTrue(service.sessionToken != null)
        controller.destroy()
    }

    @Test
    fun playingFromAUriStartsThePlayerAndItsMetadataLastsWhileMediaIsSet() {
        val player = ExoPlayer.Builder(app).build()
        val callback = MediaSessionCallback(app, player)
        // Exactly these two prepare actions, combined as bit flags.
        assertEquals(PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI,
            callback.supportedPrepareActions)
        assertTrue(callback.getMetadata(player).keySet().isEmpty())

        val metadata = MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Episode 1").build()
        val extras = Bundle().apply { putParcelable("flipboard.media.EXTRA_MEDIA_METADATA", metadata) }
        // playWhenReady is true, so preparing should also start playback.
        callback.onPrepareFromUri(Uri.parse("http://localhost/episode1.mp3"), true, extras)
        assertTrue(player.playWhenReady)
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        assertEquals("Episode 1", callback.getMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_TITLE))

        // After release, the title from the extras is no longer reported.
        player.release()
        assertFalse(callback.getMetadata(player).containsKey(MediaMetadataCompat.METADATA_KEY_TITLE))
    }
}
