/*
 * Draws a thick top border broken by a notch placed one eighth of the way across, with a thin
 * right triangle hanging down in the gap. Setting inverted swaps the stroke colour and forces a
 * redraw.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.common.getColorCompat
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2

class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val strokeWidthThick = 5f
    private val strokeWidthThin = 2f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        paint.apply {
            color = getThemeValue(context, ColorRes.m)
            strokeJoin = Paint.Join.MITER
            style = Paint.Style.STROKE
        }
    }

    var inverted = false
        set(value) {
            field = value
            paint.color = if (value) {
                getColorCompat(context, ColorRes2.S)
            } else {
                getThemeValue(context, ColorRes.m)
            }
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // Notch positions use the full width and ignore padding, and the notch is as wide as the
        // view is tall: at width 400 and height 20 the border stops at x 50 and resumes at x 70.
        val rightOfTriangle = (width * 0.125).toFloat()
        val leftOfTriangle = rightOfTriangle + height

        // Top border with a gap where the triangular notch hangs down
        paint.strokeWidth = strokeWidthThick
        canvas.drawLine(left, top, rightOfTriangle, top, paint)
        canvas.drawLine(leftOfTriangle, top, right, top, paint)

        paint.strokeWidth = strokeWidthThin
        // One Path is reused across frames, so reset clears the previous frame's segments.
        path.reset()
        path.moveTo(rightOfTriangle, top)
        // The vertical edge drops at rightOfTriangle, and the diagonal climbs back to the top line
        // at leftOfTriangle.
        path.lineTo(rightOfTriangle, bottom)
        path.moveTo(rightOfTriangle, bottom)
        path.lineTo(leftOfTriangle, top)
        canvas.drawPath(path, paint)
    }
}
