/*
 * A ViewPager whose swipe paging can be switched off: while disableSwipe is true it neither
 * intercepts nor handles touch events, so they go unconsumed.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

internal class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * This is read on every touch event, so a change takes effect immediately.
     */
    var disableSwipe = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onInterceptTouchEvent(event)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onTouchEvent(event)
        }
    }
}
