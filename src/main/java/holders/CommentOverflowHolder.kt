package holders

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R.string as StringRes
import flipboard.model.CommentaryResult

/**
 * The row under a thread whose comments are not all loaded: it tells how many more there are,
 * and a tap asks the listener to load them while the progress view shows.
 */
class CommentOverflowHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun onLoadMoreComments(commentOverflowHolder: CommentOverflowHolder)
    }

    var resultItem: CommentaryResult.Item? = null
        private set
    private val labelView = TextView(itemView.context)
    val progressView = ProgressBar(itemView.context).apply { visibility = View.GONE }

    init {
        (itemView as ViewGroup).apply {
            addView(labelView)
            addView(progressView)
        }
        itemView.setOnClickListener { listener.onLoadMoreComments(this) }
    }

    fun bind(resultItem: CommentaryResult.Item, moreCount: Int) {
        this.resultItem = resultItem
        labelView.text = itemView.context.getString(StringRes.comments_load_more, moreCount.toString())
        progressView.visibility = View.GONE
    }
}
