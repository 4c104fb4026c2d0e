/*
 * Opens the image popup for an image URL that cannot be fetched and checks two things. First, the
 * overlay view is added over the screen while the image loads. Then, once the fetch has failed,
 * the screen finishes. The fetch runs off the main thread, so the test polls with real sleeps and
 * idles the main looper on each pass.
 */
package flipboard.activities

import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/**
 * Uses the default application; the image URL points at localhost, not at the Backend server.
 */
@RunWith(RobolectricTestRunner::class)
class ImagePopupActivityTest {
    @Test
    fun imageThatCannotBeFetchedClosesTheScreen() {
        // Binds port 0 to get a free port and closes the socket at once, so nothing listens there
        // when the image is fetched.
        val port = ServerSocket(0).use { it.localPort }
        val intent = ImagePopupActivity.newIntent(RuntimeEnvironment.getApplication(), "http://localhost:$port/missing.png",
            "https://news.example/a", Rect(10, 10, 110, 60), Color.BLACK)
        val activity = Robolectric.buildActivity(ImagePopupActivity::class.java, intent).setup().visible().get()
        // The popup frame is laid over the screen while the full-size image loads.
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay is the last child of the root, which places it above everything else on the
        // screen.
        assertTrue(activity.root.getChildAt(activity.root.childCount - 1) is ImagePopupActivity.ImageOverlayView)
        assertFalse(activity.isFinishing)
        // Waits up to 80 passes of 100 ms, about 8 seconds. return@repeat only skips the rest of
        // one pass, so the remaining passes end at once after the screen finishes.
        repeat(80) {
            if (activity.isFinishing) return@repeat
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
    }
}
