package notifications

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import flipboard.activities.CommentsActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.find
import testing.launchHome
import testing.showSection
import testing.tap
import testing.tapDescribed
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class NotificationListPageTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun aFollowNotificationsRowOpensTheFollowersProfile() {
        val home = signedInHome()
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_notifications_description))
        // Notifications load in the background; settle polls the screen's texts until the follow
        // notice appears.
        Backend.settle { texts(home.window.decorView).any { it.contains("started following you") } }
        // The full text of the first view containing the phrase is looked up, and the row holding
        // that view is tapped.
        val row = find(home.window.decorView, texts(home.window.decorView).first { it.contains("started following you") })!!
        tapRow(row)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        val profile = showSection(intent)
        Backend.settle { texts(profile.window.decorView).contains("Riley Walker") }
        // The screen's texts serve as the failure message, so a miss shows what was displayed
        // instead.
        assertTrue(texts(profile.window.decorView).toString(), texts(profile.window.decorView).contains("Riley Walker"))
    }

    @Test
    fun aCommentNotificationsRowOpensTheCommentedItemsComments() {
        val home = signedInHome()
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_notifications_description))
        Backend.settle { texts(home.window.decorView).any { it.contains("commented: Markets are the best sight.") } }
        // The row's text, as a finger taps it (not its reply button).
        tapRow(find(home.window.decorView, texts(home.window.decorView).first { it.contains("commented: Markets are the best sight.") })!!)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, intent.component!!.className)
        // visible() attaches the window as well, so the comments screen is shown before its texts
        // are polled.
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().visible().get()
        Backend.settle { texts(comments.window.decorView).any { it.startsWith("Markets worth a detour") } }
        assertTrue(texts(comments.window.decorView).toString(), texts(comments.window.decorView).any { it.startsWith("Markets worth a detour") })
    }

    @Test
    fun theProfilesFriendsFollowASuggestedPerson() {
        val home = signedInHome()
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_profile_description))
        Backend.settle { find(home.window.decorView, "Friends") != null }
        tap(home.window.decorView, "Friends")
        val friends = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Casey follows Morgan; Riley is suggested.
        Backend.settle { find(friends.window.decorView, "Riley Walker") != null }
        // Taps a view whose text is "Follow"; the wait below then requires that no view with that
        // text remains.
        tap(friends.window.decorView, "Follow")
        // The row turns to following, and the stand-in has Casey among Riley's followers.
        Backend.settle { find(friends.window.decorView, "Follow") == null && "Casey Reader" in followers("1003") }
        assertNull(find(friends.window.decorView, "Follow"))
        assertTrue(followers("1003").toString(), "Casey Reader" in followers("1003"))
    }

    /** The home screen, launched as the launcher does, for casey signed in. */
    private fun signedInHome(): HomeCarouselActivity {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        return launchHome()
    }

    /** Touches the list row that holds [view] at its middle, down and up, as a finger taps a row. */
    private fun tapRow(view: View) {
        // Walks up from the view through its parents to the ancestor whose parent is the ListView,
        // which is the row; first() throws if the view is not inside a ListView.
        val row = generateSequence(view) { it.parent as? View }.first { it.parent is ListView }
        val list = row.parent as ListView
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Both events share one timestamp and one point: the list's horizontal middle and the
            // row's vertical middle in list coordinates. For example, a row at top 200 with height
            // 100 is touched at y 250.
            val event = MotionEvent.obtain(time, time, it, list.width / 2f, row.top + row.height / 2f, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
        }
        // Five rounds of about 200 ms each, roughly one second, let the click's posted work run
        // before the started activity is read.
        Backend.settle(5)
    }

    /** The names of [uid]'s followers on the stand-in. */
    private fun followers(uid: String) = FlipboardManager.instance.flapClient.client.getFollowers(uid, null).blockingFirst().items.map { it.title }
}
