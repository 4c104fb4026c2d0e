/*
 * Checks the mute screen after the user signs in. Nothing muted gives the empty message. After a
 * source domain and an author are muted through the user object, both are listed, sources before
 * authors. Unchecking the author changes nothing until the screen is left, and then both the
 * user's local state and the server's user state drop the author while keeping the domain.
 */
package flipboard.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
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
import resources.R
import testing.Backend
import testing.click
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class MuteActivityTest {
    companion object {
        /**
         * The server starts once for the class; this test still signs in as casey.
         */
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun listsMutedSourcesAndAuthorsAndUnmutesTheUncheckedOnesOnLeaving() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val user = FlipboardManager.instance.user
        // Nothing muted yet: the empty-list message alone.
        val empty = Robolectric.buildActivity(MuteActivity::class.java).setup().visible().get()
        val emptyTitle = empty.getString(R.string.mute_list_empty_title)
        // The check runs right after setup without waiting, because the muted lists are read from
        // the signed-in user.
        assertTrue(rows(empty).isEmpty() && emptyTitle in texts(empty.window.decorView))
        empty.finish()
        // Mutes are made through the user object, which keeps them locally and pushes them to the
        // server.
        user.muteSourceDomain("news.example")
        user.muteLinkAuthor(FeedSectionLink().apply { userID = "1003"; username = "riley"; title = "Riley Walker"; service = "flipboard" })
        // Waits until both the local state and the server hold the two mutes, so the screen below
        // lists both.
        Backend.settle { user.isAuthorMuted("1003") && serverMutes().size == 2 }
        assertTrue(user.isAuthorMuted("1003"))

        val controller = Robolectric.buildActivity(MuteActivity::class.java).setup().visible()
        val activity = controller.get()
        Backend.settle { rows(activity).size == 2 }
        // Sources are listed before authors.
        assertEquals(listOf("news.example", "Riley Walker"), rows(activity).map { it.findViewById<TextView>(R.id.mute_list_item_name)!!.text.toString() })
        assertFalse(emptyTitle in texts(activity.window.decorView))

        // Clicking the second row's button unchecks the author, Riley Walker.
        click(rows(activity)[1].findViewById<Button>(R.id.mute_list_item_mute)!!)
        // The author stays muted while the screen is open.
        assertTrue(user.isAuthorMuted("1003"))
        activity.finish()
        // Pausing the controller runs the leaving step in which the unchecked author is unmuted.
        controller.pause()
        Backend.settle { !user.isAuthorMuted("1003") }
        assertFalse(user.isAuthorMuted("1003"))
        // The local snapshot still holds the muted domain, so only the author was removed.
        assertEquals(listOf("news.example"), user.newUserStateSnapshot().state.data!!.mutedSourceDomains.toList())
        // The stand-in takes the unmute, a push after the mutes' one.
        Backend.settle { serverMutes() == listOf("news.example") }
        assertEquals(listOf("news.example"), serverMutes())
    }

    /** The muted sources and authors' ids that the stand-in holds for the user. */
    private fun serverMutes() = FlipboardManager.instance.flapClient.client.getUserState(null).blockingFirst().state.data
        .let { it.mutedSourceDomains + it.mutedAuthors.map { author -> author.authorID } }

    /**
     * Returns the list's laid-out children, which are the rows on screen.
     */
    private fun rows(activity: MuteActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.mute_list)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
