package actions

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A span that applies a [android.graphics.Typeface] and fakes bold and italic
 * where the paint's current style has them but the new typeface does not.
 *
 * @see android.text.style.TypefaceSpan
 */
class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // This keeps the style bits the paint had that the new typeface lacks. Only those bits are
        // faked.
        val fake = oldStyle and typeface.style.inv()

        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            // A negative skew slants glyphs to the right, imitating italic.
            paint.textSkewX = -0.25f
        }

        paint.typeface = typeface
    }

    /**
     * Both the draw and the measure paths apply the same change, so measured widths match the
     * drawn text.
     */
    override fun updateDrawState(tp: TextPaint) = applyTypeface(tp, typeface)
    override fun updateMeasureState(p: TextPaint) = applyTypeface(p, typeface)
}
