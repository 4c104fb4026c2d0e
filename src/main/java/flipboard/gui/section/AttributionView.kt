package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A line saying where an item comes from: the author's avatar and "author • publisher". Inverted,
 * it is drawn light for a dark background. Tapping it is action 0.
 */
abstract class AttributionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AttributionSource {
    private val avatarSize = (24 * resources.displayMetrics.density).toInt()
    private val avatarView = ImageView(context)
    protected val textView = FLTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(avatarView, LayoutParams(avatarSize, avatarSize).also { it.marginEnd = avatarSize / 3 })
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun bind(section: Section?, feedItem: FeedItem) {
        show(AttributionTextBuilder.buildAttribution(section, feedItem), feedItem)
    }

    /** Shows [text] beside the avatar of [feedItem]'s author; no text hides the avatar too. */
    protected fun show(text: CharSequence?, feedItem: FeedItem) {
        textView.text = text
        val name = feedItem.authorDisplayName
        val avatarUrl = AttributionTextBuilder.getAuthorImageUrl(feedItem.authorImage, feedItem.socialServiceName())
        avatarView.visibility = if (text.isNullOrEmpty() || (name == null && avatarUrl == null)) View.GONE else View.VISIBLE
        if (avatarView.visibility == View.VISIBLE) {
            AttributionTextBuilder.loadAvatar(context, name, avatarUrl, avatarView, avatarSize, avatarSize, Color.TRANSPARENT)
        }
    }

    override fun setInverted(inverted: Boolean) {
        textView.setTextColor(if (inverted) Color.WHITE else Color.DKGRAY)
    }

    /** Whether there is anything to show. */
    fun hasContent(): Boolean = !textView.text.isNullOrEmpty()

    /** The view that takes [actionId]: the whole line for action 0, none for the others. */
    fun findActionView(actionId: Int): View? = if (actionId == 0) this else null
}
