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
}
