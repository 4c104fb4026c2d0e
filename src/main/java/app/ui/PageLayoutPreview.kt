/*
 * Draws a scaled preview of a SectionPageTemplate. onMeasure fixes the view's height from the
 * measured width and the screen's aspect ratio. onDraw multiplies each area's position and size by
 * the view's size, fills the area and labels it with its 1-based position. The showNumbers flag is
 * passed to every template and area getter and also picks the taller or the shorter shape.
 * useColors switches between colorFor's palette and plain light gray.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.common.ViewUtils
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import kotlin.math.max
import kotlin.math.min

/**
 * Renders a SectionPageTemplate as a grid of colored rectangles.
 */
@SuppressLint("ViewConstructor")
internal class PageLayoutPreview(
    context: Context,
    private val template: SectionPageTemplate,
    private val showNumbers: Boolean,
    private val useColors: Boolean
) : View(context) {

    private var paint: Paint = Paint().apply {
        val density = resources.displayMetrics.density
        textSize = 32f * density
        typeface = FlipboardManager.instance.boldTypeface
        ViewUtils.applyTextStyle(context, this)
    }

    /**
     * Cycles red, green and blue by index % 3 and brightens by 60 per full cycle, modulo 128, so
     * the channel stays in 128..255. For example, index 4 gives 60 % 128 + 128 = 188 on the green
     * channel.
     */
    fun colorFor(index: Int): Int {
        val lightColor = (index / 3) * 60 % 128 + 128
        when (index % 3) {
            1 -> return Color.rgb(0, lightColor, 0)
            2 -> return Color.rgb(0, 0, lightColor)
        }
        return Color.rgb(lightColor, 0, 0)
    }

    override fun onDraw(canvas: Canvas) {
        val width: Int = getWidth()
        val height: Int = getHeight()
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        var i = 0
        for (area in template.getAreas(showNumbers)) {
            val left = area.getX(showNumbers) * width
            val top = area.getY(showNumbers) * height
            val right = left + area.getWidth(showNumbers) * width
            val bottom = top + area.getHeight(showNumbers) * height

            paint.color = if (useColors) colorFor(i) else Color.LTGRAY
            // The 2 px inset leaves the gray background visible as a border between neighboring
            // areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)

            paint.color = Color.WHITE
            val text = (i + 1).toString()
            val x = left + (right - left) / 2 - paint.measureText(text) / 2
            // Adding half the text size to the area's center roughly centers the baseline-drawn
            // label vertically.
            val y = top + (bottom - top) / 2 + paint.textSize / 2
            canvas.drawText(text, x, y, paint)
            i += 1
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = MeasureSpec.getSize(widthMeasureSpec)
        val screenWidth: Int = ViewUtils.screenWidth()
        val screenHeight: Int = ViewUtils.screenHeight()
        // The ratio is always at least 1, whichever orientation the screen is in.
        val ratio = max(screenWidth, screenHeight).toFloat() / min(screenWidth, screenHeight).toFloat()
        // With showNumbers the height is width times the ratio (taller than wide); otherwise it is
        // width divided by the ratio.
        if (showNumbers) {
            setMeasuredDimension(width, (width * ratio).toInt())
        } else {
            setMeasuredDimension(width, (width / ratio).toInt())
        }
    }
}
