package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.find
import testing.reachable
import testing.swipe
import testing.tap
import testing.texts
import testing.views

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipboardTvActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    private fun openTvHome(): FlipboardTvActivity {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        // The config names the groups; a feed group is one of the user's sections (the TV home skips one that is
        // being refreshed).
        Backend.settle {
            val science = FlipboardManager.instance.user.findSectionByRemoteId("flipboard/topic%2Fscience")
            ConfigManager.config.flipboardTvHomeContentsNoSub.isNotEmpty() && science != null && !science.isRefreshing
        }
        val tv = Robolectric.buildActivity(FlipboardTvActivity::class.java).setup().visible().get()
        Backend.settle { find(tv.window.decorView, "Travel") != null }
        return tv
    }

    /** Swipes the TV home's rows up, as a finger brings its lower groups into the window. */
    private fun scrollDown(tv: FlipboardTvActivity) = swipe(views(tv.window.decorView).first { it is RecyclerView }, up = true)

    private fun tapToOpen(screen: Activity, text: String): Intent {
        tap(screen.window.decorView, text)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun tvHomeShowsTheVideosOfItsGroupsAndOpensATappedPublisher() {
        val tv = openTvHome()
        // The science feed (its header offers all of it) shows only its video; the publishers group of the guide's premium page follows.
        assertEquals(listOf("Science", "View all", "A comet's tail in time-lapse"), texts(tv.window.decorView).take(3))
        scrollDown(tv)
        assertEquals(listOf(tv.getString(R.string.flipboard_tv_group_publishers), "Travel", "Local News"), texts(tv.window.decorView).takeLast(3))

        val opened = tapToOpen(tv, "Travel")
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/topic%2Ftravel", opened.getStringExtra("extra_section_id"))
    }

    @Test
    fun aVideoCardShowsItsImageAndTitleAndOpensItsVideo() {
        val tv = openTvHome()
        val title = find(tv.window.decorView, "A comet's tail in time-lapse") as TextView
        val card = title.parent as View
        // The card has a width of its own, which its title fills, and its image's place shows above the title.
        assertEquals(card.width, title.width)
        assertTrue(title.width > title.paint.measureText(title.text.toString()))
        assertTrue(reachable(card.findViewById<View>(R.id.flipboard_tv_home_item_carousel_image)!!))

        val opened = tapToOpen(tv, "A comet's tail in time-lapse")
        assertEquals(TvVideoActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun aVideosMoreVideosListLeavesTheUsersFavoritesAsTheyAre() {
        val opened = tapToOpen(openTvHome(), "A comet's tail in time-lapse")
        val video = Robolectric.buildActivity(TvVideoActivity::class.java, opened).setup().visible().get()
        // The list under the video (its info, its header, no more videos) is shown; nearing its end asks for more.
        Backend.settle { texts(video.window.decorView).any { it.startsWith("More videos") } }
        Backend.settle(20)
        assertEquals(listOf("flipboard/topic%2Ftechnology", "flipboard/feed%2Fdaily"), Backend.favorites())
    }

    @Test
    fun localNewsShowsTheNearestPlaceAndKeepsAnotherChoice() {
        // The config's local link opens the local news screen.
        val opened = tapToOpen(openTvHome().also(::scrollDown), "Local News")
        assertEquals(FlipboardLocalTvActivity::class.java.name, opened.component!!.className)
        val local = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java, opened).setup().visible().get()
        // River Town is the nearest of the user's places: its news is shown.
        Backend.settle { find(local.window.decorView, "Markets worth a detour") != null }
        val spinner = local.findViewById<Spinner>(R.id.local_tv_spinner)!!
        assertEquals(listOf("Harbor City", "River Town"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(1, spinner.selectedItemPosition)

        // Another place is kept and the screen starts anew for it.
        spinner.setSelection(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("flipboard/local%2Fharbor-city", GlobalPrefs.getGlobalSharedPrefs().getString("flipboard_tv_local_location", null))
        assertEquals(FlipboardLocalTvActivity::class.java.name, shadowOf(local).nextStartedActivity.component!!.className)
    }
}
