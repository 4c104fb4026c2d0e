package holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R.string as StringRes

/**
 * The row under the first thread when more threads are folded away; a tap asks the listener to
 * show them all.
 */
class ThreadOverflowHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun onShowAllComments()
    }

    private val labelView = TextView(itemView.context)

    init {
        (itemView as ViewGroup).addView(labelView)
        itemView.setOnClickListener { listener.onShowAllComments() }
    }

    fun bind(moreThreads: Int) {
        labelView.text = itemView.context.getString(StringRes.comments_show_threads, moreThreads.toString())
    }
}
