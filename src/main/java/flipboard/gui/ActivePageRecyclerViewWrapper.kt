package flipboard.gui

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A feed list inside a pull-to-refresh layout; also holds the marker for the feed's page-like
 * holders (headers) that count as the active page.
 */
class ActivePageRecyclerViewWrapper(context: Context) : FrameLayout(context) {
    val recyclerView = RecyclerView(context)
    val swipeRefreshLayout = SwipeRefreshLayout(context).apply { addView(recyclerView) }

    init {
        addView(swipeRefreshLayout)
    }

    /** Back to the top of the list, with no refresh showing. */
    fun reset() {
        swipeRefreshLayout.isRefreshing = false
        recyclerView.scrollToPosition(0)
    }

    /**
     * A holder whose view is a whole page of the feed.
     */
    interface ActivePage
}
