/*
 * Checks how VideoPostUsage.startVideo routes a video. An item with an h264 URL goes to
 * TvVideoActivity with that URL as an extra. A YouTube link with no player service or app
 * available becomes an ACTION_VIEW intent for the link. The test also checks that each player
 * screen sets up its player. No backend is started for this class.
 */
package flipboard.activities

import actions.VideoPostUsage
import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.R
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX
import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvVideoActivityTest {
    @Test
    fun aVideoItemPlaysInTheAppsPlayerWhileItIsShown() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val item = FeedItem().apply { type = "video"; sourceURL = "https://news.example/clip"; h264URL = "http://localhost/v/clip.mp4" }
        VideoPostUsage.startVideo(screen, null, null, null, item, item.sourceURL, "section", true, false)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, intent.component!!.className)
        assertEquals("http://localhost/v/clip.mp4", intent.getStringExtra("extra_video_url"))

        // setup() runs the lifecycle through resume, so the player should be playing. Pausing the
        // controller must then stop playback, tying it to whether the screen is shown.
        val controller = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.player_view)!!.player!!
        assertTrue(player.playWhenReady)
        controller.pause()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun aYouTubeLinkWithNeitherThePlayerServiceNorTheAppOpensOnTheWeb() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The link is passed with no item, so only the URL decides the route. The expected result
        // is a plain view intent for the same URI.
        VideoPostUsage.startVideo(screen, null, null, null, null, "https://www.youtube.com/watch?v=abc123", "section", true, false)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc123"), intent.data)
    }

    @Test
    fun theYouTubePlayerScreenHoldsItsPlayer() {
        val intent = Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity::class.java).putExtra("youtube_video_id", "abc123")
        val screen = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup().get()
        assertFalse(screen.isFinishing)
        // The YouTube player fragment must sit in R.id.playerContainer once setup has run.
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.playerContainer) is YouTubePlayerSupportFragmentX)
    }
}
