/*
 * Checks the comments screen against a test backend started once for the class. openComments signs
 * in and gets the topic's section. It waits until any refresh is over and the item has loaded,
 * then builds CommentsActivity from the intent the shared createIntent makes. Tests then use the
 * comment list, the input and send button, dialogs and share offers. After each action they poll
 * with Backend.settle before checking both the screen and what the backend stores, read through
 * the app's client.
 */
package flipboard.activities

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.comments.item.CommentViewHolder
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import flipboard.service.update
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import resources.R
import testing.Backend
import testing.assertOffersToShare
import testing.click
import testing.find
import testing.launchHome
import testing.reachable
import testing.swipe
import testing.tap
import testing.tapDescribed
import testing.texts
import testing.type
import testing.views

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class CommentsActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun listsAnItemsCommentsAndShowsThePostedReply() {
        val activity = openComments("flipboard/topic%2Ftechnology", "i1")
        Backend.settle(150) { listed(activity).contains("Ten minutes would change my commute.") }
        // Asserted again after the wait, so a comment that never showed fails the test here.
        assertTrue(listed(activity).contains("Ten minutes would change my commute."))

        // Upvoting riley's comment: the toggle stays checked after the answer, and the stand-in keeps the vote.
        val row = activity.commentsView.commentaryRecyclerView.let { it.findContainingViewHolder(find(it, "Ten minutes would change my commute.")!!) } as CommentViewHolder
        val upvote = row.itemView.findViewById<FLChameleonToggleButton>(R.id.comment_upvote)!!
        click(upvote)
        Backend.settle { row.comment.userVote == Commentary.CommentVote.UP }
        assertTrue(upvote.isChecked)
        // Reads the first comment of the item's first entry back from the backend. The test
        // expects it to be the upvoted one.
        assertEquals(Commentary.CommentVote.UP, FlipboardManager.instance.flapClient.client.getComments("i1").blockingFirst().items[0].commentary[0].userVote)

        type(activity.findViewById<FLMentionEditText>(R.id.comment_input)!!, "Faster than my kettle.")
        click(activity.findViewById<View>(R.id.send_button)!!)
        // The reply joins the list under the comments before it: a finger scrolls down to it.
        Backend.settle(150) {
            // Each polling round swipes the list once before looking, so the reply, added below
            // the earlier comments, is brought into view.
            swipe(activity.commentsView.commentaryRecyclerView, up = true)
            listed(activity).contains("Faster than my kettle.")
        }
        // The listed texts are the failure message.
        assertTrue(listed(activity).toString(), listed(activity).contains("Faster than my kettle."))
    }

    @Test
    fun ownCommentCanBeRemoved() {
        val activity = openComments("flipboard/topic%2Ftravel", "i6")
        Backend.settle(150) { find(activity.window.decorView, "Booked the first one already.") != null }

        // The comment's More link offers Remove first; the removal is confirmed.
        val row = generateSequence(find(activity.window.decorView, "Booked the first one already.")) { it.parent as? View }.first { it.parent is RecyclerView }
        // The row's action line is the TextView whose text ends with the More string.
        val actions = views(row).filterIsInstance<TextView>().first { it.text.endsWith(activity.getString(R.string.more)) }
        (actions.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).last().onClick(actions) }
        Backend.settle(5)
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.action_sheet_remove_comment), options.listView.adapter.getItem(0))
        // Picks the first option, Remove. Its confirmation dialog is then accepted with the
        // positive button.
        options.listView.performItemClick(null, 0, 0)
        Backend.settle(5)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        Backend.settle(150) { !listed(activity).contains("Booked the first one already.") }
        assertFalse(listed(activity).contains("Booked the first one already."))
        // The backend's only item must then hold no comments.
        assertTrue(FlipboardManager.instance.flapClient.client.getComments("i6").blockingFirst().items.single().commentary.isEmpty())
    }

    @Test
    fun aCommentNotificationsReplyOpensTheItemsCommentsAndPostsTheReply() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val home = launchHome()
        // The home's notifications tab, by its description (its icon shows no word).
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_notifications_description))
        // Waits until a Reply action shows in the notifications.
        Backend.settle { find(home.window.decorView, "Reply") != null }

        // Morgan's comment on casey's item: its Reply opens the item's comments, which stay open and take the reply.
        tap(home.window.decorView, "Reply")
        // Built from the intent the home started. The screen must stay open, not finish at once.
        val activity = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible().get()
        assertFalse(activity.isFinishing)
        type(activity.findViewById<FLMentionEditText>(R.id.comment_input)!!, "Saturday it is.")
        click(activity.findViewById<View>(R.id.send_button)!!)
        Backend.settle(150) { find(activity.window.decorView, "Saturday it is.") != null }
        assertTrue(texts(activity.window.decorView).contains("Saturday it is."))
        assertTrue(FlipboardManager.instance.flapClient.client.getComments("i8").blockingFirst().items.single().commentary.any { it.text == "Saturday it is." })
    }

    @Test
    fun tappingTheHeaderTitleSharesTheItem() {
        val activity = openComments("flipboard/topic%2Ftechnology", "i1")
        // A lambda, so the header title is searched again after each settle round. It matches the
        // first reachable TextView whose text starts with the headline.
        val title = { views(activity.commentsView.commentaryRecyclerView).firstOrNull { it is TextView && it.text.startsWith("A smaller battery") && reachable(it) } }
        Backend.settle(150) { title() != null }
        // Saved before the click to show that the click leaves the like unchanged.
        val liked = activity.primaryItem.isLiked
        click(title()!!)

        // The apps that take a link are offered the item's link; the like stays as it was.
        assertOffersToShare(activity, "https://news.example/tech/battery")
        assertEquals(liked, activity.primaryItem.isLiked)
    }

    /** Signs in as casey and opens the comments of the topic's item [itemId], as its feed does. */
    private fun openComments(topicId: String, itemId: String): CommentsActivity {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val section = FlipboardManager.instance.user.getOrCreateSection(topicId, "topic", null, "flipboard", null, false)
        // Once any refresh the sign-in started is over, the section loads its items.
        Backend.settle { !section.isRefreshing && section.update(false, false) }
        Backend.settle(150) { section.findItem(itemId) != null }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Made with the shared createIntent, so the activity gets the same extras a feed would
        // give it.
        val intent = CommentsActivity.createIntent(from, section, section.findItem(itemId)!!, "feed", false)
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().visible().get()
    }

    /** The texts of the comment list's rows that show. */
    private fun listed(activity: CommentsActivity): List<String> = texts(activity.commentsView.commentaryRecyclerView)
}
