/*
 * Checks the blocked-users screen against the Backend server, which starts with its default user.
 * An empty list shows only the empty message. After two users are blocked through the flap client,
 * both are listed by name. Unchecking one sends nothing while the screen is open, and the unblock
 * reaches the server only once the screen is left.
 */
package flipboard.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
class ManageBlockedUsersActivityTest {
    companion object {
        /**
         * Unlike the tests that pass user = null, this starts the server with its default user, so
         * the test does not sign in.
         */
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun listsBlockedUsersAndUnblocksTheUncheckedOnesOnLeaving() {
        // Nobody blocked yet: the empty-list message alone.
        val empty = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java).setup().visible().get()
        val emptyTitle = empty.getString(R.string.block_list_empty_title)
        // The empty message appears after a server reply, so the test waits for it.
        Backend.settle { emptyTitle in texts(empty.window.decorView) }
        assertTrue(rows(empty).isEmpty() && emptyTitle in texts(empty.window.decorView))
        empty.finish()
        val client = FlipboardManager.instance.flapClient.client
        // blockingFirst waits for the server to accept the block before the second screen is
        // built.
        client.blockUsers(listOf("1002", "1003"), "flipboard").blockingFirst()

        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java).setup().visible()
        val activity = controller.get()
        Backend.settle { rows(activity).size == 2 }
        // Rows keep the server's order: 1002 is Morgan Curator and 1003 is Riley Walker.
        assertEquals(listOf("Morgan Curator", "Riley Walker"), rows(activity).map { it.findViewById<TextView>(R.id.mute_list_item_name)!!.text.toString() })
        assertFalse(emptyTitle in texts(activity.window.decorView))

        // Riley is unchecked; nothing is sent until the screen closes.
        click(rows(activity)[1].findViewById<Button>(R.id.mute_list_item_mute)!!)
        // The server still lists both ids right after the click, which shows the change is held
        // back.
        assertEquals(listOf("1002", "1003"), client.getBlockedUsers("flipboard").blockingFirst().items.map { it.userID })
        activity.finish()
        // finish() alone does not drive the lifecycle under Robolectric; pausing the controller
        // runs the leaving step that sends the unblock.
        controller.pause()
        Backend.settle { client.getBlockedUsers("flipboard").blockingFirst().items.size == 1 }
        // Only 1002 is still blocked after the screen is left.
        assertEquals(listOf("1002"), client.getBlockedUsers("flipboard").blockingFirst().items.map { it.userID })
    }

    /**
     * Returns the list's laid-out children, which are the rows on screen and not the adapter's
     * full data.
     */
    private fun rows(activity: ManageBlockedUsersActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.blocked_users_list)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
