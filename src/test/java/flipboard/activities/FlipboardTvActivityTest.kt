package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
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
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipboardTvActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun tvHomeShowsTheVideosOfItsGroupsAndOpensATappedPublisher() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        // The config names the groups; a feed group is one of the user's sections.
        Backend.settle { ConfigManager.config.flipboardTvHomeContentsNoSub.isNotEmpty() && FlipboardManager.instance.user.findSectionByRemoteId("flipboard/topic%2Fscience") != null }
        val tv = Robolectric.buildActivity(FlipboardTvActivity::class.java).setup().visible().get()
        Backend.settle { find(tv.window.decorView, "Travel") != null }
        // The science feed shows only its video; the publishers group of the guide's premium page follows.
        val shown = texts(tv.window.decorView)
        assertEquals(listOf("Science", "A comet's tail in time-lapse"), shown.take(2))
        assertEquals(listOf(tv.getString(R.string.flipboard_tv_group_publishers), "Travel"), shown.takeLast(2))

        var tile: View? = find(tv.window.decorView, "Travel")
        while (tile != null && !tile.hasOnClickListeners()) tile = tile.parent as? View
        tile!!.performClick()
        val opened = shadowOf(tv).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/topic%2Ftravel", opened.getStringExtra("extra_section_id"))
    }
}
