/*
 * Shows a row that counts a thread's hidden comments and, when tapped, passes the bound
 * hidden-comments item to the listener. The label view is created in code and added to the row's
 * view group.
 */
package holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.item.HiddenCommentsItem
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes

/**
 * The row that stands for a thread's hidden comments; a tap asks the listener to show them.
 */
class HiddenCommentsHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun expandHiddenComments(hiddenCommentOverflow: HiddenCommentsItem)
    }

    private val labelView = TextView(itemView.context)
    private var item: HiddenCommentsItem? = null

    init {
        (itemView as ViewGroup).addView(labelView)
        // Before the first bind, item is null, so a tap does nothing.
        itemView.setOnClickListener { item?.let(listener::expandHiddenComments) }
    }

    fun bind(item: HiddenCommentsItem) {
        this.item = item
        // The count is the size of hiddenCommentsList; for example, three hidden comments fill the
        // string with "3".
        labelView.text = itemView.context.getString(StringRes.comments_show_hidden, item.hiddenCommentsList.size.toString())
    }

    companion object {
        val layout = LayoutRes.comment_overflow_item
    }
}
