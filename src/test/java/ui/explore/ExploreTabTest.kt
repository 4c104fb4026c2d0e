package ui.explore

import android.view.View
import app.resources.R
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.find
import testing.launchHome
import testing.tap
import testing.tapDescribed
import testing.texts
import testing.touch

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class ExploreTabTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun exploreShowsTheContentGuidesPagesAndOpensATappedSection() {
        FlipboardManager.instance.markFirstLaunchDone()
        // The home is built from a bare intent, not through launchHome, so it does not first wait
        // for a sign-in's fetches.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().visible().get()
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_search_description))
        Backend.settle { find(home.window.decorView, "Technology") != null }
        // A tab a page of the guide, the first page's sections under their subhead.
        assertEquals(listOf(home.getString(R.string.search), "Topics", "TV", "Premium", "SECTIONS", "Technology", "Science"), texts(home.window.decorView))

        // The guide's row: the home's pages behind the tab hold the section's title too.
        tap(find(home.window.decorView, "SECTIONS")!!.parent as View, "Technology")
        // Robolectric hands back the next recorded start and drops it from its queue, so each test
        // reads the intent that its own tap started.
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        // The topic's path travels URL-encoded, with its slash as %2F.
        assertEquals("flipboard/topic%2Ftechnology", opened.getStringExtra("extra_section_id"))
    }

    @Test
    fun theTvPageShowsTheUsersVideosAndPlaysATappedOne() {
        val home = launchHome()
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_search_description))
        Backend.settle { find(home.window.decorView, "TV") != null }
        // The guide's TV tab, touched as a finger touches it.
        touch(find(home.window.decorView, "TV")!!.parent as View)
        // The row of the user's Science section (the config's first TV content) holds its video.
        Backend.settle { find(home.window.decorView, "A comet's tail in time-lapse") != null }
        // drop(4) skips the search title and the guide's three tabs (Topics, TV, Premium, as the
        // first test lists them), so the next three texts are the Science row.
        assertEquals(listOf("Science", "View all", "A comet's tail in time-lapse"), texts(home.window.decorView).drop(4).take(3))

        tap(home.window.decorView, "A comet's tail in time-lapse")
        val opened = shadowOf(home).nextStartedActivity
        assertEquals("flipboard.activities.TvVideoActivity", opened.component!!.className)
        assertEquals("https://science.example/video/comet-tail.mp4", opened.getStringExtra("extra_video_url"))
    }
}
