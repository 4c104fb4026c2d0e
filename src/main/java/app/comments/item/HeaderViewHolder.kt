package app.comments.item

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import actions.getActivity
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The header above a thread of comments: the item the comments are about, or for a thread from
 * elsewhere (a global header) the one who shared it. Tapping the title shares the item.
 */
class HeaderViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun shareCard(activity: flipboard.activities.FlipboardActivity, isFromPinButton: Boolean)
    }

    private val titleView: TextView = itemView.findViewById(IdRes.feed_header_title)
    private var item: FeedItem? = null
    private var resultItem: CommentaryResult.Item? = null

    init {
        titleView.setOnClickListener { listener.shareCard(itemView.getActivity(), false) }
    }

    fun bind(section: Section?, item: FeedItem) {
        this.item = item
        resultItem = null
        refresh()
    }

    fun bindGlobal(resultItem: CommentaryResult.Item) {
        this.resultItem = resultItem
        item = resultItem.item
        refresh()
    }

    /** Shows the bound item again, with its current comment count. */
    fun refresh() {
        val current = item ?: return
        val count = resultItem?.commentCount ?: current.commentary?.commentCount ?: 0
        val title = if (resultItem != null) current.authorDisplayName else current.strippedTitle ?: current.title
        val countText = if (count == 1) {
            itemView.context.getString(StringRes.comment_count_singular)
        } else {
            itemView.context.getString(StringRes.comment_count_plural, count.toString())
        }
        titleView.text = listOfNotNull(title, countText).joinToString("\n")
    }
}
