package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * An image that fills the view's height and slowly pans across its width, back and forth, while
 * panning runs; it can also be moved by hand, e.g. in step with a pager.
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var offset = 0f
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        ImageLoader.with(context).loadImage(image).loadImageView(this)
    }

    /** Pans from where the image is now to one edge and back, until stopped. */
    fun startPanning() {
        stopPanning()
        val range = panRange()
        if (range <= 0f) {
            return
        }
        animator = ValueAnimator.ofFloat(offset, -range).apply {
            duration = (PAN_MILLIS_PER_PIXEL * range).toLong()
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { setOffset(it.animatedValue as Float) }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the image by [pixels], within its edges. */
    fun panBy(pixels: Int) {
        setOffset(offset - pixels)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        setOffset(offset)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setOffset(offset)
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }

    private fun scale(): Float {
        val drawable = drawable ?: return 1f
        return if (drawable.intrinsicHeight > 0) height.toFloat() / drawable.intrinsicHeight else 1f
    }

    /** How far the scaled image reaches past the view's width. */
    private fun panRange(): Float {
        val drawable = drawable ?: return 0f
        return (drawable.intrinsicWidth * scale() - width).coerceAtLeast(0f)
    }

    private fun setOffset(value: Float) {
        offset = value.coerceIn(-panRange(), 0f)
        imageMatrix = Matrix().apply {
            setScale(scale(), scale())
            postTranslate(offset, 0f)
        }
    }

    private companion object {
        const val PAN_MILLIS_PER_PIXEL = 40f
    }
}
