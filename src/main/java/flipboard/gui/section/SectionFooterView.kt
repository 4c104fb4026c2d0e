package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * Drawn over a section page's items: the thin lines that divide the items' areas. A full-bleed
 * page has none.
 */
class SectionFooterView(context: Context) : View(context) {
    private val dividerPaint = Paint().apply {
        color = 0x1f000000
        strokeWidth = resources.displayMetrics.density
    }
    private var areas: List<SectionPageTemplate.Area> = emptyList()
    private var portrait = true
    private var fullBleed = false

    init {
        setWillNotDraw(false)
    }

    /** The orientation whose areas are divided: the portrait ones on a narrow page. */
    fun setSubViewsOrientation(narrow: Boolean) {
        if (portrait != narrow) {
            portrait = narrow
            invalidate()
        }
    }

    /** Takes the areas of [template] that hold the page's item views. */
    fun setup(template: SectionPageTemplate, items: List<FeedItem>, itemViews: List<ItemView>, fullBleed: Boolean) {
        this.areas = template.getAreas(portrait).take(itemViews.size)
        this.fullBleed = fullBleed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (fullBleed) return
        val w = width.toFloat()
        val h = height.toFloat()
        for (area in areas) {
            val x = area.getX(portrait) * w
            val y = area.getY(portrait) * h
            val right = x + area.getWidth(portrait) * w
            val bottom = y + area.getHeight(portrait) * h
            // Each area draws the edges it shares with an area before it: its left and its top.
            if (x > 0f) canvas.drawLine(x, y, x, bottom, dividerPaint)
            if (y > 0f) canvas.drawLine(x, y, right, y, dividerPaint)
        }
    }
}
