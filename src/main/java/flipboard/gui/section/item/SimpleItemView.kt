package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.resources.R.id as IdRes

/**
 * An item view made from a layout holding an image (id image) and a text (id placeholderText):
 * binding shows the item's image and title in them. Inverted views draw light text for a dark
 * background.
 */
abstract class SimpleItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ItemView {
    private var boundItem: FeedItem? = null
    protected var fullBleed = false
        private set

    init {
        orientation = VERTICAL
    }

    protected val imageView: FLMediaView? get() = findViewById(IdRes.image)
    protected val textView: FLTextView? get() = findViewById(IdRes.placeholderText)

    /** The image shown for [item]; by default its own. */
    protected open fun imageOf(item: FeedItem): Image? = item.availableImage

    /** The text shown for [item]; by default its title. */
    protected open fun textOf(item: FeedItem): CharSequence? = item.title

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        boundItem = item ?: return
        textView?.let {
            val text = textOf(item)
            it.text = text
            it.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        imageView?.let {
            val image = imageOf(item)
            it.visibility = if (image != null) View.VISIBLE else View.GONE
            if (image != null) ImageLoader.newBuilder(context).load(image).into(it)
        }
    }

    fun setInverted(inverted: Boolean) {
        textView?.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        fullBleed = isFullBleed
    }

    override fun supportsFullBleed(): Boolean = true

    override fun isFullBleed(): Boolean = fullBleed

    override fun getView(): View = this

    override fun getItem(): FeedItem? = boundItem
}
