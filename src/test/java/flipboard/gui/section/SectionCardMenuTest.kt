/*
 * Opens a dynamic feed section from an outside deep link through LaunchActivity, on a landscape
 * tablet configuration, with the backend started for user 1002. Once the feed's first page shows
 * its section card button, the test opens the card's menu and taps the add action by its label. It
 * then waits until the backend's favourites contain the feed's id.
 */
package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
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
import testing.click
import testing.find
import testing.showSection
import testing.tap
import testing.windows

@RunWith(RobolectricTestRunner::class)
// A tablet, as Morgan, who opted out of Daily Picks (a dynamic feed), in its own sandbox.
@Config(application = Backend.App::class, qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["sandbox.sectioncard"])
class SectionCardMenuTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = "1002")
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun aDynamicFeedsCardAddsItToTheFavourites() {
        // Another app's link opens Daily Picks, fetched as it opens; its first page carries its card.
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        // The view intent is addressed explicitly to LaunchActivity, so the launcher is the one
        // that handles the section URI.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard/feed%2Fdaily")).setClassName(app, LaunchActivity::class.java.name)
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, link).setup().get()
        val screen = showSection(shadowOf(launcher).nextStartedActivity)
        // Waits until the card button exists and is shown, since the feed is fetched after the
        // screen opens.
        Backend.settle { screen.findViewById<View>(R.id.section_card_button)?.isShown == true }

        click(screen.findViewById<View>(R.id.section_card_button)!!)
        val add = screen.getString(R.string.section_card_menu_action)
        // The menu opens in its own window, so the newest window is searched for the action's
        // label.
        Backend.settle { find(windows().last(), add) != null }
        tap(windows().last(), add)
        // The favourite is checked on the backend rather than locally, which shows the request
        // reached the server.
        Backend.settle { "flipboard/feed%2Fdaily" in Backend.favorites() }
        assertTrue(Backend.favorites().toString(), "flipboard/feed%2Fdaily" in Backend.favorites())
    }
}
