/*
 * Draws a filled circle with a white outline behind the image, with the icon and the fill colour
 * both chosen by setAttribution from a BadgeType.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.common.getColorCompat
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import kotlin.math.min

class AttributionBadgeView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    /**
     * Keeps Paint's default colour until setAttribution sets one.
     */
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(DimenRes.v).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The stroke straddles the circle's outline, so half its width is taken off each side: a
        // 40 by 40 view with a 4 px stroke gets radius 18, whose outer edge reaches exactly 20.
        val radius = (min(width, height) - strokePaint.strokeWidth) / 2f

        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, strokePaint)

        // The super call draws the icon last, on top of the circle.
        super.onDraw(canvas)
    }

    fun setAttribution(type: BadgeType) {
        setImageResource(type.iconResId)
        fillPaint.color = getColorCompat(context, type.colorResId)
    }

    enum class BadgeType(
        val iconResId: Int,
        val colorResId: Int
    ) {
        ADD(DrawableRes.Q, ColorRes2.d),
        COMMENT(DrawableRes.d0, ColorRes2.d),
        LIKE(DrawableRes.R, ColorRes2.d),
        TWEET(DrawableRes.S, ColorRes2.R);
    }
}
