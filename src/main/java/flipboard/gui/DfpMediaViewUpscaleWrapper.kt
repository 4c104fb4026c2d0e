/*
 * Draws its single child 1.44 times larger than it is laid out. The child is measured at the
 * parent's size divided by the factor, then scaled from its top-left corner so it fills the parent
 * again. For example, a 720-pixel-wide parent measures the child at 500 pixels, and 500 × 1.44 =
 * 720.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    companion object {
        private const val SCALING_VALUE = 1.44f

        private fun unscale(value: Int): Int {
            // Truncates toward zero, so the scaled child can come up to about a pixel short of the
            // parent.
            return (value / SCALING_VALUE).toInt()
        }
    }

    lateinit var child: View

    // the child is measured at its unscaled size, since it is drawn scaled up
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = unscale(MeasureSpec.getSize(widthMeasureSpec))
        val height = unscale(MeasureSpec.getSize(heightMeasureSpec))
        child.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)))
        // The wrapper itself reports the full, unscaled spec sizes.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onViewAdded(child: View) {
        // childCount already includes the view being added, so adding a second child throws.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child
        // A pivot at (0,0) makes the scaled child grow right and down from the wrapper's top-left
        // corner.
        child.pivotX = 0f
        child.pivotY = 0f
        child.scaleX = SCALING_VALUE
        child.scaleY = SCALING_VALUE
    }

}
