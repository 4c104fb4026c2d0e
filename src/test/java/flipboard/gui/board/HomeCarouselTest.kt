/*
 * Starts the app as a launcher would and checks the home carousel's content against the backend.
 * With the first-launch flag set, LaunchActivity forwards to HomeCarouselActivity, whose screen
 * should show the newest cover story, an item's author-and-source attribution and a favourite
 * section as a page. For a signed-in user, the notifications tab shows a follow notice, and the
 * profile tab shows the follower count it fetched, formatted with followers_count_format.
 */
package flipboard.gui.board

import android.view.View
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
import resources.R
import testing.Backend
import testing.launchHome
import testing.showHome
import testing.tapDescribed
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
        // With first launch marked done, the launcher forwards straight to the home carousel, as
        // the assertion below checks.
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        // The package manager's launch intent for the app is the one a home screen would send.
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component!!.className)
        val home = showHome(next)
        // The cover stories, and Casey's favourites from the stand-in as pages of the carousel once they arrive.
        Backend.settle(50) { texts(home.window.decorView).containsAll(listOf("A smaller battery that charges in minutes", "TECHNOLOGY")) }
        // Each assertion passes the whole text list as its message, so a failure shows what was on
        // screen.
        val shown = texts(home.window.decorView)
        assertTrue(shown.toString(), shown.contains("A smaller battery that charges in minutes"))
        // The attribution of an item without a price: its author and source.
        assertTrue(shown.toString(), shown.contains("Morgan Curator • news.example"))
        // Casey's favourite from the backend is a page of the carousel.
        assertTrue(shown.toString(), shown.contains("TECHNOLOGY"))
    }

    @Test
    fun theNotificationsAndProfileTabsLoadWhatTheyShow() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val home = launchHome()

        // Tabs are found by content description, so the description strings decide which tab is
        // tapped.
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_notifications_description))
        Backend.settle { texts(home.window.decorView).any { it.contains("started following you") } }
        assertTrue(texts(home.window.decorView).any { it.contains("started following you") })

        // The profile shows the follower count it fetches (riley follows casey).
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_profile_description))
        // The expected text is built from the same format string with the count "1", so the check
        // matches however that string is worded.
        val followers = home.getString(R.string.followers_count_format, "1")
        Backend.settle { texts(home.window.decorView).contains(followers) }
        assertTrue(texts(home.window.decorView).contains(followers))
    }
}
