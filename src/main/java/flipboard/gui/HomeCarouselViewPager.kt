/*
 * Carousel pager that can run programmatic page changes with a caller-chosen duration and an
 * ease-out curve, and can block touches or swiping. scrollToItem stores the duration, blocks touch
 * dispatch and keeps a completion callback. A page-change listener records the scroll state and
 * calls finishScroll on idle, which clears the duration, unblocks touch and runs the callback
 * once. CarouselScroller reads scrollDuration on each startScroll, so the custom duration applies
 * only while a scrollToItem scroll is in progress.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import ads.HomeCarouselAdapter
import focus.FocusUtils
import paging.ActivePager

class HomeCarouselViewPager : ViewPager, ActivePager {
    var active: Boolean = false
    /**
     * -1 means no override, so CarouselScroller keeps the duration ViewPager asks for.
     */
    private var scrollDuration = -1
    private var onScrollFinished: (() -> Unit)? = null
    /**
     * False from scrollToItem until finishScroll runs; while false, all touch events are dropped.
     */
    private var dispatchEnabled = true
    private var scrollState = ViewPager.SCROLL_STATE_IDLE
    /**
     * e.g. t = 0.5 maps to 1 - 0.5^5 = 0.96875, so most of the motion happens early in the scroll.
     */
    private val interpolator = Interpolator { t -> t.easeOutQuint() }

    var scrollEnabled = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Swap in a scroller that honours a custom duration for programmatic scrolls
        try {
            // Reflection replaces the ViewPager field named k with a CarouselScroller; if the
            // field is missing or can't be set, the exception is ignored and ViewPager keeps
            // scrolling as before.
            val scrollerField = ViewPager::class.java.getDeclaredField("k").apply { isAccessible = true }
            scrollerField.set(this, CarouselScroller(context, interpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    finishScroll()
                }
            }
        })
    }

    private fun finishScroll() {
        scrollDuration = -1
        dispatchEnabled = true
        val onScrollFinished = this.onScrollFinished
        // Cleared before it runs, so a callback that starts another scrollToItem keeps the new
        // callback, and each callback fires only once.
        this.onScrollFinished = null
        onScrollFinished?.invoke()
    }

    private fun setItemAndSettle(item: Int) {
        currentItem = item
        // When no scroll started, no idle state change will come, so the scroll ends here.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            finishScroll()
        }
    }

    fun scrollToItem(item: Int, duration: Int, delay: Long = 0L, onFinished: (() -> Unit)? = null) {
        // Already on the target item: the callback runs at once and no state changes.
        if (currentItem == item) {
            onFinished?.invoke()
            return
        }
        scrollDuration = duration
        dispatchEnabled = false
        // A callback still pending from an earlier scroll is run before it is replaced, so it is
        // not lost.
        onScrollFinished?.invoke()
        onScrollFinished = onFinished
        // The duration and touch blocking set above already apply during the delay.
        if (delay > 0) {
            postDelayed({ setItemAndSettle(item) }, delay)
        } else {
            setItemAndSettle(item)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // With dispatch off, returns false without forwarding the event, so child views get no
        // touches either.
        return dispatchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun setActiveAndNotify(active: Boolean): Boolean {
        this@HomeCarouselViewPager.active = active
        (adapter as? HomeCarouselAdapter)?.let { adapter ->
            val position = adapter.currentPosition
            // The last page gets focus handling on its holder's content view; any other page gets
            // a loading state instead.
            if (position == adapter.lastIndex) {
                FocusUtils.setActive(adapter.getCurrentHolder()?.contentView, active)
            } else {
                adapter.getContentAt(position)?.setLoadingState(active, true)
            }
        }
        return active
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // scrollEnabled stops only swiping; unlike dispatchEnabled, it still lets child views
        // receive touches.
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    private fun Float.easeOutQuint(): Float {
        return (this - 1).let { t -> t * t * t * t * t + 1 }
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // Both overloads use scrollDuration when it is set, so the override applies whichever
            // one ViewPager calls.
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }

}
