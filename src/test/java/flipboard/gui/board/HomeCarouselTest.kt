package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class HomeCarouselTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun homeShowsTheNewestCoverStory() {
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component!!.className)
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, next).setup().get()
        Backend.settle(50) { texts(home.window.decorView).contains("A smaller battery that charges in minutes") }
        val shown = texts(home.window.decorView)
        assertTrue(shown.toString(), shown.contains("A smaller battery that charges in minutes"))
        // The publisher line of an item without a price is its source alone.
        assertTrue(shown.toString(), shown.contains("news.example"))
        // Casey's favourite from the backend is a page of the carousel.
        assertTrue(shown.toString(), shown.contains("TECHNOLOGY"))
    }
}
