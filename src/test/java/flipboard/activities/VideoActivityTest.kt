/*
 * Checks that starting an ad's video yields an intent that opens VideoActivity with a VideoView
 * playing the ad's URL, and that VideoActivity finishes itself when its intent carries no video.
 * Robolectric records the intent the helper starts rather than running it, so the test rebuilds
 * the activity from that intent.
 */
package flipboard.activities

import actions.VideoPostUsage
import android.widget.VideoView
import flipboard.model.Ad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @Test
    fun anAdsVideoOpensFullScreenAndPlaysItsUrl() {
        // An ad's item is tapped on some screen.
        val screen = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        VideoPostUsage.startAdVideo(screen, Ad.VideoInfo().apply { url = "http://localhost/ad/clip.mp4" }, null)
        // The started activity is only recorded, so its intent is pulled from the shadow here to
        // build VideoActivity by hand.
        val intent = shadowOf(screen).nextStartedActivity
        val activity = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val video = findVideo(activity.window.decorView)!!
        assertEquals("http://localhost/ad/clip.mp4", shadowOf(video).videoURIString)
        assertTrue(!activity.isFinishing)

        // Without a video there is nothing to show.
        val empty = Robolectric.buildActivity(VideoActivity::class.java, android.content.Intent(screen, VideoActivity::class.java)).create().get()
        assertTrue(empty.isFinishing)
    }

    /**
     * Depth-first search of the view tree that returns the first VideoView found, checking each
     * ViewGroup's children in index order, or null when there is none.
     */
    private fun findVideo(view: android.view.View): VideoView? = when (view) {
        is VideoView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findVideo(view.getChildAt(it)) }
        else -> null
    }
}
