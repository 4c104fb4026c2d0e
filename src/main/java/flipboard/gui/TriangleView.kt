/*
 * Draws one filled, anti-aliased triangle that fills the view and points in the set direction.
 * setTriangleSize gives a fixed size in pointing-up terms, and onMeasure swaps width and height
 * for left and right. When either size is not positive, normal measuring applies. onDraw rebuilds
 * the path from the current width and height, so the shape follows whatever size layout gives.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

/** A filled triangle pointing one way, e.g. the arrow of a popover. */
class TriangleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Direction { UP, DOWN, LEFT, RIGHT }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private var direction = Direction.UP
    private var triangleWidth = 0
    private var triangleHeight = 0

    fun setPointDirection(direction: Direction) {
        this.direction = direction
        // A new direction can swap the measured width and height, so layout is requested as well
        // as a redraw.
        requestLayout()
        invalidate()
    }

    fun setColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    fun setTriangleColor(@ColorInt color: Int) = setColor(color)

    /** The base and height of the triangle when it points up or down; swapped for left and right. */
    fun setTriangleSize(width: Int, height: Int) {
        triangleWidth = width
        triangleHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (triangleWidth <= 0 || triangleHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val vertical = direction == Direction.UP || direction == Direction.DOWN
        // A 20 x 10 size pointing LEFT measures 10 wide and 20 tall.
        setMeasuredDimension(if (vertical) triangleWidth else triangleHeight, if (vertical) triangleHeight else triangleWidth)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The reset clears the previous shape so that triangles don't pile up in the reused path.
        path.reset()
        when (direction) {
            // For UP, the base runs along the bottom edge and the tip is at top centre; a 20x10
            // view gives (0,10), (10,0) and (20,10).
            Direction.UP -> { path.moveTo(0f, h); path.lineTo(w / 2, 0f); path.lineTo(w, h) }
            Direction.DOWN -> { path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f) }
            Direction.LEFT -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h) }
            Direction.RIGHT -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h) }
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
