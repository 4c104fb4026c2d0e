package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.os.LocaleList
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale
import kotlin.math.ceil

/**
 * A text view whose text can flow around a corner area (e.g. an image in the top right): the
 * lines beside the area are narrowed to the width given, the rest take the full width.
 */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyle), FLTextIntf {

    /** The corner a wrapped area sits in. */
    enum class WrapCorner { TOP_LEFT, TOP_RIGHT }

    /** The corner of an exclusion area. */
    enum class Anchor { TOP_LEFT, TOP_RIGHT }

    private var wrapCorner: WrapCorner? = null
    private var wrapWidth = 0
    private var wrapHeight = 0
    private var wrapLayout: StaticLayout? = null

    val textPaint: TextPaint
        get() = paint

    /**
     * Narrows the lines within [height] pixels of the top to [width] pixels, leaving the [corner]
     * free. A null corner lays the text out normally.
     */
    fun setWrapAround(corner: WrapCorner?, width: Int, height: Int) {
        if (corner != wrapCorner || width != wrapWidth || height != wrapHeight) {
            wrapCorner = corner
            wrapWidth = width
            wrapHeight = height
            requestLayout()
            invalidate()
        }
    }

    fun setExclusionArea(anchor: Anchor, width: Int, height: Int) =
        setWrapAround(if (anchor == Anchor.TOP_LEFT) WrapCorner.TOP_LEFT else WrapCorner.TOP_RIGHT, width, height)

    fun setTextWithLanguage(text: CharSequence?, language: String?) {
        if (!language.isNullOrEmpty()) {
            textLocales = LocaleList(Locale.forLanguageTag(language))
        }
        setText(text)
    }

    /** Sets the text size in the given unit (a TypedValue unit; 0 is pixels). */
    fun setTextSizeWithUnit(unit: Int, size: Float) = setTextSize(unit, size)

    fun applyTextSize(unit: Int, size: Float) = setTextSize(unit, size)

    fun applyTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val corner = wrapCorner
        val width = measuredWidth - paddingLeft - paddingRight
        if (corner == null || width <= 0 || wrapWidth >= width) {
            wrapLayout = null
            return
        }
        val indent = width - wrapWidth.coerceAtLeast(0)
        val wrappedLines = ceil(wrapHeight / lineHeight.toFloat().coerceAtLeast(1f)).toInt().coerceAtLeast(1)
        val indents = IntArray(wrappedLines) { indent }
        val none = IntArray(wrappedLines)
        val text = text ?: ""
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIndents(if (corner == WrapCorner.TOP_LEFT) indents else none, if (corner == WrapCorner.TOP_RIGHT) indents else none)
            .build()
        wrapLayout = layout
        val height = resolveSize(layout.height + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, height)
    }

    override fun onDraw(canvas: Canvas) {
        val layout = wrapLayout
        if (layout == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
