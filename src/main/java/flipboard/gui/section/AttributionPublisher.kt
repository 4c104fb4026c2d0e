/*
 * Shows the publisher attribution line for a feed item, with a leading icon only when the item's
 * content quality is exactly "high". bind stores the section and item, and both bind and
 * setInverted rebuild the text through updateText. That way the colour and text always come from
 * the latest stored values.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import app.common.getColorCompat
import app.common.getDrawableOrThrow
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher(context: Context, attrs: AttributeSet) : FLTextView(context, attrs), AttributionSource {

    /**
     * Created lazily on the first high-quality item.
     */
    private val highContentQualityIcon by lazy {
        getDrawableOrThrow(context, DrawableRes.G1).apply {
            val size = intrinsicHeight
            bounds = Rect(0, 0, size, size)
        }
    }

    private var inverted = false
    private var feedItem: FeedItem? = null
    private var section: Section? = null

    init {
        val iconPaddingPx = resources.getDimensionPixelSize(DimenRes.Q)
        compoundDrawablePadding = iconPaddingPx
    }

    private fun updateText() {
        val color = if (inverted) {
            getColorCompat(context, ColorRes2.S)
        } else {
            getThemeValue(context, ColorRes.q)
        }
        setTextColor(color)
        // The chosen colour is also passed to the builder, so the returned text matches the colour
        // set on the view.
        val text = AttributionTextBuilder.buildPublisherText(context, section, feedItem, color, true, true, true)
        setText(text)
    }

    override fun bind(section: Section?, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section

        setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (feedItem.contentQuality == "high") highContentQualityIcon else null, null, null, null
        )

        updateText()
    }

    override fun setInverted(inverted: Boolean) {
        // Rebuilding the text is skipped when the inverted state does not change.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
