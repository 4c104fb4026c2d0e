/*
 * Drives the home screen against the test Backend, which is started once for the class and stopped
 * after it, to check the overflow menu of a dynamic feed's page. The test taps the item labelled
 * Today feed title, waits for the page, opens its overflow menu and taps the remove-favorite
 * entry; the backend's favourites must then hold only the one remaining entry.
 */
package actions

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.find
import testing.launchHome
import testing.settlePage
import testing.tap
import testing.windows

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class SectionActionHandlerTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun aDynamicFeedsPageMenuRemovesItFromTheFavourites() {
        val home = launchHome()
        // Daily Picks, Casey's dynamic feed, is the carousel's page titled as one.
        Backend.settle { find(home.window.decorView, "Today feed title") != null }
        tap(home.window.decorView, "Today feed title")
        // Waits for the carousel pager to finish moving to the tapped page before its content is
        // looked up.
        settlePage(home.findViewById(R.id.home_carousel_viewpager)!!)
        Backend.settle { find(home.window.decorView, "Daily Picks") != null }

        tap(home.window.decorView, "Overflow")
        // The menu opens in a window of its own, so it is searched for in the last of windows().
        Backend.settle { find(windows().last(), home.getString(R.string.remove_this_favorite)) != null }
        tap(windows().last(), home.getString(R.string.remove_this_favorite))
        Backend.settle { Backend.favorites() == listOf("flipboard/topic%2Ftechnology") }
        assertEquals(listOf("flipboard/topic%2Ftechnology"), Backend.favorites())
    }
}
