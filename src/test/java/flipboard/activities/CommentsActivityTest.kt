package flipboard.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.item.CommentViewHolder
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.update
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.find
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class CommentsActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun listsAnItemsCommentsAndShowsThePostedReply() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false)
        // Once any refresh the sign-in started is over, the section loads its items.
        Backend.settle { !section.isRefreshing && section.update(false, false) }
        Backend.settle(150) { section.findItem("i1") != null }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = CommentsActivity.createIntent(from, section, section.findItem("i1")!!, "feed", false)
        val activity = Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().visible().get()
        Backend.settle(150) { listed(activity).contains("Ten minutes would change my commute.") }
        assertTrue(listed(activity).contains("Ten minutes would change my commute."))

        // Upvoting riley's comment: the toggle stays checked after the answer, and the stand-in keeps the vote.
        val row = activity.commentsView.commentaryRecyclerView.let { it.findContainingViewHolder(find(it, "Ten minutes would change my commute.")!!) } as CommentViewHolder
        val upvote = row.itemView.findViewById<FLChameleonToggleButton>(R.id.comment_upvote)!!
        upvote.performClick()
        Backend.settle { row.comment.userVote == Commentary.CommentVote.UP }
        assertTrue(upvote.isChecked)
        assertEquals(Commentary.CommentVote.UP, FlipboardManager.instance.flapClient.client.getComments("i1").blockingFirst().items[0].commentary[0].userVote)

        activity.findViewById<FLMentionEditText>(R.id.comment_input)!!.setText("Faster than my kettle.")
        activity.findViewById<View>(R.id.send_button)!!.performClick()
        Backend.settle(150) { listed(activity).contains("Faster than my kettle.") }
        assertTrue(listed(activity).containsAll(listOf("Ten minutes would change my commute.", "Faster than my kettle.")))
    }

    @Test
    fun closesWhenTheSectionNoLongerHoldsTheItem() {
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = CommentsActivity.createIntent(from, section, FeedItem("post").apply { id = "gone" }, "feed", false)
        val activity = Robolectric.buildActivity(CommentsActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }

    /** The texts of every row of the comment list, shown or scrolled away. */
    private fun listed(activity: CommentsActivity): List<String> {
        val list = activity.commentsView.commentaryRecyclerView
        @Suppress("UNCHECKED_CAST")
        val adapter = (list.adapter ?: return emptyList()) as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).flatMap { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            texts(holder.itemView)
        }
    }
}
