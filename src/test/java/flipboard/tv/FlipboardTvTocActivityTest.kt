/*
 * Checks that the TV table of contents lists only the followed TV sections and opens the one
 * tapped. The test waits until the new user's cover stories are stored, then adds one channel
 * section and one topic section to the shared user. It builds the screen, lays out its list by
 * hand and compares the adapter's titles. Clicking the first row must start the section screen
 * with that section's id and the nav-from extra passed through. The added sections are unfollowed
 * in the finally block, whether the assertions pass or not.
 */
package flipboard.tv

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlipboardTvTocActivityTest {
    @Test
    fun listsTheFollowedTvSectionsAndOpensTheOneTapped() {
        val user = FlipboardManager.instance.user
        // A new user's cover stories are stored in the background first; sections follow them.
        testing.Backend.settle(50) { user.sections.contains(user.coverStories) }
        val added = listOf(Section("auth/thanks/channel%2Fnature", "thanks", "Nature TV", "flipboard", null, false),
            Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)).map { user.addSection(it) }
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(app, FlipboardTvTocActivity::class.java).putExtra("extra_nav_from", "flipboard_tv_home")
            val activity = Robolectric.buildActivity(FlipboardTvTocActivity::class.java, intent).setup().get()
            val list = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
            // Measured and laid out explicitly so the list has child views; getChildAt(0) below
            // needs the first row to exist.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            val titles = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
            assertEquals(listOf("Nature TV"), titles)

            list.performItemClick(list.getChildAt(0), 0, 0)
            shadowOf(Looper.getMainLooper()).idle()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(SectionActivity::class.java.name, opened.component!!.className)
            assertEquals("auth/thanks/channel%2Fnature", opened.getStringExtra("extra_section_id"))
            assertEquals("flipboard_tv_home", opened.getStringExtra("extra_nav_from"))
        } finally {
            // The app's user outlives one test here.
            added.forEach { user.unfollowSection(it, false, null, null, null) }
        }
    }
}
