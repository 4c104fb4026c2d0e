/*
 * Drives the bottom sheet's look from its slide offset. The offset is turned into a fraction that
 * moves and scales the target, fades the listed views and blends the background colour. It also
 * supplies the dim alpha the sheet layout uses.
 */
package actions

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

class BottomSheetSlideAnimator(private val startScale: Float, private val target: View, private val translateX: Float, private val translateY: Float, private val views: List<View>, private val background: ColorDrawable, private val evaluator: ArgbEvaluator, private val startColor: Int, private val endColor: Int) : ViewTransformer {

    override fun getDimAlpha(top: Float, offset: Float, threshold: Float, parent: BottomSheetLayout, view: View): Float {
        // Dim starts only once the sheet's top passes the threshold. Example: top 400, threshold
        // 100, height 1100 gives 300/1000*0.7 = 0.21, so alpha reaches at most 0.7.
        val y = Math.max(top - threshold, 0f)
        return (y / (parent.height - threshold) * 0.7f)
    }

    override fun transformView(offset: Float, startOffset: Float, maxOffset: Float, parent: BottomSheetLayout, view: View) {
        // Capped at 1, so fully open equals maxOffset. Example: offset 150 of 300 gives 0.5.
        val slideOffset = Math.min(offset / maxOffset, 1f)
        // Shrinks linearly toward startScale: with startScale 0.9 and fraction 0.5, scale is 1 -
        // 0.1*0.5 = 0.95.
        var scale = 1f - (1f - startScale) * slideOffset

        // A maxOffset of 0 can make the fraction NaN, and the scale with it; falling back to 1
        // keeps the target unscaled.
        if (scale.isNaN() || scale.isInfinite()) {
            scale = 1f
        }

        target.translationX = translateX * slideOffset
        target.translationY = translateY * slideOffset
        target.scaleX = scale
        target.scaleY = scale

        for (child in views) {
            child.alpha = 1f - slideOffset
        }

        background.color = evaluator.evaluate(slideOffset, startColor, endColor) as Int
    }
}
