package flipboard.app.flipping

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Pages shown one at a time and turned with a horizontal swipe: a swipe to the left turns to the
 * next page, to the right back to the previous one. A swipe shorter than the cancel distance
 * turns nothing. Each turn is posted to [FlipEventBus].
 */
open class FlipView2(context: Context, val prerollConfig: PrerollConfig) : FrameLayout(context) {

    /**
     * How the flip-to-refresh hint in front of the first page looks, as the factory fills it in:
     * [a] whether the device is a phone held upright, [b] and [c] its icons, [d] its colour, [e]
     * its text size, [f], [g], [i] and [j] its texts, [h] whether it starts shown, [k] its
     * typeface.
     */
    class PrerollConfig {
        @JvmField var a: Boolean = false
        @JvmField var b: Drawable? = null
        @JvmField var c: Drawable? = null
        @JvmField var d: Int = 0
        @JvmField var e: Int = 0
        @JvmField var f: String? = null
        @JvmField var g: String? = null
        @JvmField var h: Boolean = false
        @JvmField var i: String? = null
        @JvmField var j: String? = null
        @JvmField var k: Typeface? = null
    }

    private val pages = mutableListOf<FlipPage>()
    private var currentIndex = 0
    private var runningFlips = 0
    private var shouldHaveFlipToRefresh = true

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val distance = e2.x - (e1?.x ?: e2.x)
            if (abs(distance) < getCancelDistance() || abs(distance) < abs(e2.y - (e1?.y ?: e2.y))) {
                return false
            }
            return flipTo(if (distance < 0) currentIndex + 1 else currentIndex - 1)
        }
    })

    /** The platform's paging distance, in pixels, that subclasses may give as the cancel distance. */
    @JvmField
    protected val cancelDistance = android.view.ViewConfiguration.get(context).scaledPagingTouchSlop

    /** How far, in pixels, a swipe must go to turn the page. */
    protected open fun getCancelDistance(): Int = width / 8

    /** Whether the pages may be refreshed by flipping back past the first one. */
    protected open fun isRefreshAllowed(): Boolean = shouldHaveFlipToRefresh

    /** Called once a turn has ended. */
    protected open fun onFlipEnd() {}

    /** How many pages are kept drawn around the current one. */
    protected open fun getDesiredNumberOfTextures(): Int = 3

    fun setShouldHaveFlipToRefresh(shouldHaveFlipToRefresh: Boolean) {
        this.shouldHaveFlipToRefresh = shouldHaveFlipToRefresh
    }

    /** Starts over with [view] as the only page. */
    fun setFirstPage(view: View, pageTag: Any?) {
        pages.clear()
        removeAllViews()
        currentIndex = 0
        addPage(view, pageTag)
    }

    fun addPage(view: View, pageTag: Any?) {
        val page = FlipPage(context, view)
        page.tag = pageTag
        pages.add(page)
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        updateVisibility()
    }

    fun getCurrentView(): FlipPage = pages[currentIndex]

    fun getCurrentViewIndex(): Int = currentIndex

    fun getNumberOfPages(): Int = pages.size

    fun getViewAt(index: Int): FlipPage = pages[index]

    fun getRunningFlips(): Int = runningFlips

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    private fun flipTo(index: Int): Boolean {
        if (index < 0 || index >= pages.size || index == currentIndex) {
            return false
        }
        runningFlips++
        FlipEventBus.post(FlipEventBus.FlipEvent(this, FlipEventBus.FlipState.FLIP_STARTED, pages[index]))
        FlipEventBus.post(FlipEventBus.FlipEvent(this, FlipEventBus.FlipState.FLIP_WILL_COMPLETE, pages[index]))
        currentIndex = index
        updateVisibility()
        runningFlips--
        FlipEventBus.post(FlipEventBus.FlipEvent(this, FlipEventBus.FlipState.FLIP_FINISHED, pages[index]))
        onFlipEnd()
        if (runningFlips == 0) {
            FlipEventBus.post(FlipEventBus.FlipEvent(this, FlipEventBus.FlipState.FLIPS_IDLE, pages[index]))
        }
        return true
    }

    private fun updateVisibility() {
        pages.forEachIndexed { index, page -> page.visibility = if (index == currentIndex) View.VISIBLE else View.INVISIBLE }
    }
}
