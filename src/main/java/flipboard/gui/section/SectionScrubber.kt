package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A bar at the foot of a section's pages that shows how far the reader is through them; while a
 * page turns it is drawn at the turn's progress.
 */
class SectionScrubber(context: Context) : View(context) {
    private val barHeight = (4 * resources.displayMetrics.density).toInt()
    private val trackPaint = Paint().apply { color = 0x1f000000 }
    private val progressPaint = Paint().apply { color = 0x8f000000.toInt() }

    /** The share of the pages already read, from 0 to 1. */
    var progress = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /** The height the bar takes at the foot of a page. */
    val measuredChildHeight: Int get() = measuredHeight

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), barHeight)
    }

    override fun onDraw(canvas: Canvas) = drawBar(canvas, 0f, progress)

    /**
     * Draws the bar at the foot of a turning page's [canvas]; it fades as the turn, [flipProgress]
     * of the way done, goes on.
     */
    fun drawFlipping(canvas: Canvas, flipProgress: Float) {
        val alpha = ((1f - flipProgress.coerceIn(0f, 1f)) * 255).toInt()
        trackPaint.alpha = alpha * 0x1f / 255
        progressPaint.alpha = alpha * 0x8f / 255
        drawBar(canvas, (canvas.height - barHeight).toFloat(), progress)
        trackPaint.alpha = 0x1f
        progressPaint.alpha = 0x8f
    }

    private fun drawBar(canvas: Canvas, top: Float, share: Float) {
        val w = canvas.width.toFloat()
        canvas.drawRect(0f, top, w, top + barHeight, trackPaint)
        canvas.drawRect(0f, top, w * share, top + barHeight, progressPaint)
    }
}
