/*
 * Tests following and unfollowing another user's profile against the testing Backend, which is
 * started once for the class, while signed in as morgan. A followers sheet is built on a plain
 * activity and its list read once loaded, so the server's followers list can be checked before and
 * after a follow and an unfollow. A second test follows an unknown profile id and expects the
 * follow shown at once to be taken back after the server refuses it.
 */
package flipboard.service

import android.app.Activity
import android.widget.ListView
import flipboard.model.TocSection
import followers.FollowersSheet
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Backend

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FollowAuthorTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun followingAndUnfollowingAUserChangesTheirFollowersList() {
        assertTrue(Backend.signIn("morgan@example.com", "curator2"))
        val user = FlipboardManager.instance.user
        val author = Section(TocSection("flipboard/curator%2Fprofile%2F1001", "profile").apply {
            userid = "1001"; title = "Casey Reader"; service = "flipboard"
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(listOf("Riley Walker"), followers(activity, "1001"))

        user.followAuthor(author, false, true, "profile", null, null, null)
        // The descriptor reports the follow right after the call, without waiting for the server.
        assertTrue(author.descriptor.isFollowingAuthor())
        // The follow reaches the server asynchronously, so the test waits until the sheet lists
        // two followers.
        Backend.settle { followers(activity, "1001").size == 2 }
        // Sorted so the check does not depend on the order the sheet lists followers in.
        assertEquals(listOf("Morgan Curator", "Riley Walker"), followers(activity, "1001").sorted())

        user.unfollowSection(author, false, "profile", null, null)
        Backend.settle { followers(activity, "1001").size == 1 }
        assertEquals(listOf("Riley Walker"), followers(activity, "1001"))
    }

    @Test
    fun aFollowTheServerRefusesIsTakenBack() {
        assertTrue(Backend.signIn("morgan@example.com", "curator2"))
        val stranger = Section(TocSection("flipboard/curator%2Fprofile%2F4242", "profile").apply {
            userid = "4242"; title = "Nobody Known"; service = "flipboard"
        })
        FlipboardManager.instance.user.followAuthor(stranger, false, true, "profile", null, null, null)
        // Shown as followed at once (the answer may already be back on a fast machine), then taken back.
        Backend.settle { !stranger.descriptor.isFollowingAuthor() }
        assertFalse(stranger.descriptor.isFollowingAuthor())
    }

    /** The followers sheet's list for [userId], once it has loaded. */
    private fun followers(activity: Activity, userId: String): List<String> {
        // A new sheet is built for each read, so each call loads the followers list anew.
        val list = FollowersSheet(activity, userId, null).createView() as ListView
        Backend.settle { list.adapter.count > 0 }
        // Each row is turned into text with toString on the adapter item, and these strings are
        // the names compared above.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }
}
