package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyle), FLTextIntf {

    /** Sets the text size in the given unit (a TypedValue unit; 0 is pixels). */
    fun applyTextSize(unit: Int, size: Float) {
        setTextSize(unit, size)
    }

    fun applyTextSize(unit: Int, size: Int) = applyTextSize(unit, size.toFloat())

    private val ownLinkColors = linkTextColors

    /** Draws links light for a dark background when inverted, and in their own colors otherwise. */
    fun applyInverted(inverted: Boolean) {
        if (inverted) setLinkTextColor(android.graphics.Color.WHITE) else setLinkTextColor(ownLinkColors)
    }
}
