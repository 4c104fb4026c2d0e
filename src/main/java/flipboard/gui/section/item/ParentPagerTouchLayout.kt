package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_HORIZONTAL
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_VERTICAL

/**
 * Keeps touch events moving along the parent ViewPager2's axis for the first child while it can still
 * scroll that way, and lets the parent ViewPager2 handle them otherwise.
 */
class ParentPagerTouchLayout(context: Context) : FrameLayout(context) {
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        handleParentIntercept(event)
        return super.onInterceptTouchEvent(event)
    }

    private fun handleParentIntercept(event: MotionEvent) {
        val parentOrientation = parentViewPager?.orientation ?: return
        // Only the first child is checked, and a layout with no child never blocks the parent,
        // since canScrollOnAxis reports false for both directions.
        val backward = canScrollOnAxis(parentOrientation, -1f)
        if (!backward && !canScrollOnAxis(parentOrientation, 1f)) {
            // If the child cannot be scrolled either way along the pager's axis, it is useless to check for finer details
            return
        }
        if (event.action == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
            // Claims the gesture from the start so the pager cannot steal it before the direction
            // is known; the MOVE branch may hand it back once the slop is passed.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val offsetX = event.x - downX
            val offsetY = event.y - downY
            val isHorizontal = parentOrientation == ORIENTATION_HORIZONTAL
            // The pager's axis is weighted by 0.5, so a drag has to be twice as long along the
            // pager's axis to count as a pager move. With a horizontal pager, dx 40 and dy 30 give
            // 20 against 30, so it counts as across the axis.
            val absOffsetXWeighted = Math.abs(offsetX) * (if (isHorizontal) 0.5f else 1f)
            val absOffsetYWeighted = Math.abs(offsetY) * (if (isHorizontal) 1f else 0.5f)
            if (absOffsetXWeighted > touchSlop || absOffsetYWeighted > touchSlop) {
                // True when the dominant weighted motion is across the pager's axis, in either
                // orientation.
                if (isHorizontal == absOffsetYWeighted > absOffsetXWeighted) {
                    // Parent doesn't want this event, it is moving across the pager's axis
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // Parent wants this event, but only if the child can't scroll that way itself
                    if (canScrollOnAxis(parentOrientation, if (isHorizontal) offsetX else offsetY)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }

    private fun canScrollOnAxis(axis: Int, alignedScroll: Float): Boolean {
        // The sign is flipped because a finger moving by a positive offset scrolls content toward
        // the negative direction. A drag of +30px asks whether the child can scroll by -1; an
        // offset of 0 gives 0.
        val unAlignedScroll = -Math.signum(alignedScroll).toInt()
        return when (axis) {
            ORIENTATION_HORIZONTAL -> child?.canScrollHorizontally(unAlignedScroll) ?: false
            ORIENTATION_VERTICAL -> child?.canScrollVertically(unAlignedScroll) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private val child: View?
        get() = if (childCount > 0) {
            getChildAt(0)
        } else null

    // Nearest ViewPager2 among the ancestor views
    private val parentViewPager: ViewPager2?
        get() {
            // Walks up until a ViewPager2 is found and returns null if there is none, in which
            // case touches are left alone.
            var view = parent as? View
            while (view != null && view !is ViewPager2) {
                view = view.parent as? View
            }
            return view as? ViewPager2
        }
}
