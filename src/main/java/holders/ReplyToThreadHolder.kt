package holders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.item.CommentaryHandler
import app.common.ViewUtils
import app.resources.R.string as StringRes
import flipboard.model.FeedItem

/**
 * The reply button under a thread: a tap makes the thread the target of the next comment and
 * puts the cursor in the comment field.
 */
class ReplyToThreadHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val labelView = TextView(context)
    private var feedItem: FeedItem? = null
    private var commentaryHandler: CommentaryHandler? = null

    init {
        (itemView as ViewGroup).addView(labelView)
        itemView.setOnClickListener { replyToThread() }
    }

    /** [commentCount] comments are in the thread; the first thread's button is shown expanded, with its count. */
    fun bind(feedItem: FeedItem, commentaryHandler: CommentaryHandler, commentCount: Int, isExpanded: Boolean) {
        this.feedItem = feedItem
        this.commentaryHandler = commentaryHandler
        val reply = context.getString(StringRes.reply)
        labelView.text = if (isExpanded && commentCount > 0) {
            reply + context.getString(StringRes.comment_action_separator) + context.getString(StringRes.comment_count_plural, commentCount.toString())
        } else {
            reply
        }
    }

    private fun replyToThread() {
        val handler = commentaryHandler ?: return
        handler.setThreadTarget(feedItem)
        handler.mentionEditText?.apply {
            requestFocus()
            ViewUtils.showKeyboard(context, this, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
