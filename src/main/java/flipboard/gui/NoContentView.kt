package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.resources.R.string as StringRes

/**
 * The page of a section that has nothing to show yet: a spinner while it loads, and otherwise the
 * section's own "no items" text or a general one.
 */
class NoContentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ItemView {
    private val progressView = ProgressBar(context)
    private val messageView = TextView(context)

    /** The section whose emptiness is shown; its no-items text is used when it has one. */
    var section: Section? = null
        set(value) {
            field = value
            messageView.text = value?.meta?.noItemsText ?: context.getString(StringRes.empty_state_message)
        }

    init {
        addView(progressView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        messageView.text = context.getString(StringRes.empty_state_message)
        setLoading(false)
    }

    /** Shows the spinner while loading, and the message once loading is over. */
    fun setLoading(loading: Boolean) {
        progressView.visibility = if (loading) View.VISIBLE else View.GONE
        messageView.visibility = if (loading) View.GONE else View.VISIBLE
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = null
}
