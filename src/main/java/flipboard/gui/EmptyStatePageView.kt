package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.resources.R.string as StringRes

/**
 * A page that shows its feed list, or a message in its place while the feed has nothing to show.
 */
class EmptyStatePageView(context: Context) : FrameLayout(context) {
    val activePageRecyclerViewWrapper = ActivePageRecyclerViewWrapper(context)
    private val emptyView = TextView(context).apply {
        setText(StringRes.empty_state_message)
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    init {
        addView(activePageRecyclerViewWrapper)
        addView(emptyView)
    }

    fun setEmptyState(empty: Boolean) {
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        activePageRecyclerViewWrapper.visibility = if (empty) View.GONE else View.VISIBLE
    }
}
