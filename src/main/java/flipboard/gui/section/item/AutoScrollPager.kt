/*
 * Pages through section cards in an endless loop that also advances on a timer. setCardSections
 * pads the cards with a copy of the last one in front and a copy of the first one at the end. When
 * scrolling stops on either copy, the idle handler jumps without animation to the real card, which
 * hides the seam. Touches, attach and detach stop or restart the timer, and a scroller swapped in
 * by reflection triples the length of every scroll animation.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.SectionCardPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.FlipLog

class AutoScrollPager(context: Context) : ViewPager(context) {
    /**
     * Next page the timer targets; it starts at 1 because index 0 is the padding copy of the last
     * card.
     */
    private var currentPage: Int = 1
    private var cardCount: Int = 0
    /**
     * Advances one page and reposts itself every AUTO_SCROLL_INTERVAL_MILLIS until removed. The
     * idle handler, not this runnable, wraps currentPage after the pager lands on a copy.
     */
    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            currentPage++
            setCurrentItem(currentPage, true)
            postDelayed(this, AUTO_SCROLL_INTERVAL_MILLIS)
        }
    }

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // The first and last pages are wrap-around copies; jump to the real page once idle
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // With three cards and an adapter count of five, this is 3, so index 0 jumps
                    // to 3 and index 4 jumps to 1.
                    val lastPageIndex = cardCount - 2
                    if (currentItem == 0) {
                        setCurrentItem(lastPageIndex, false)
                        currentPage = lastPageIndex
                    } else if (currentItem > lastPageIndex) {
                        setCurrentItem(1, false)
                        currentPage = 1
                    } else {
                        currentPage = currentItem
                    }
                }
            }

        })
        // Swap the pager's scroller for one that stretches the scroll duration
        try {
            // If either private field is missing, the catches only log and the stock scroller
            // stays in place.
            val fieldMScroller = ViewPager::class.java.getDeclaredField("mScroller")
            fieldMScroller.isAccessible = true
            val fieldInterpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            fieldInterpolator.isAccessible = true
            val scroller = DurationScaledScroller(context, fieldInterpolator.get(null) as Interpolator).apply {
                setDurationScale(AUTO_SCROLL_DURATION_SCALE)
            }

            with(fieldMScroller) {
                set(this@AutoScrollPager, scroller)
            }

        } catch (e: NoSuchFieldException) {
            FlipLog.main().debugException(e)
        } catch (e: IllegalAccessException) {
            FlipLog.main().debugException(e)
        }
    }

    /**
     * Removing first keeps at most one pending run, and nothing is posted while cardCount is zero,
     * before any cards are set.
     */
    fun startAutoScroll(millis: Long) {
        stopAutoScroll()
        if (cardCount > 0) {
            setCurrentItem(currentPage)
            postDelayed(autoScrollRunnable, millis)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(AUTO_SCROLL_INTERVAL_END_MILLIS)
    }

    /**
     * Both kinds of detach remove the pending run, so the timer stops while the pager is off
     * screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override
    fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startAutoScroll(AUTO_SCROLL_INTERVAL_END_MILLIS)
    }

    /**
     * Dragging pauses the timer, and lifting or cancelling restarts it with the full interval; the
     * event always still reaches ViewPager.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            MotionEvent.ACTION_UP -> startAutoScroll(AUTO_SCROLL_INTERVAL_MILLIS)
            MotionEvent.ACTION_CANCEL -> startAutoScroll(AUTO_SCROLL_INTERVAL_MILLIS)
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            else -> {}
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Needs a non-empty list, as both ends are indexed directly: cards A, B, C become C, A, B, C,
     * A.
     */
    fun setCardSections(cardSections: List<ConfigSection>) {
        // Surround the real sections with copies of the last and first one for endless paging
        val fakeSections = mutableListOf<ConfigSection>()
        fakeSections.add(cardSections[cardSections.size - 1])
        fakeSections += cardSections
        fakeSections.add(cardSections[0])
        val pagerAdapter = SectionCardPagerAdapter(context, fakeSections)
        adapter = pagerAdapter
        cardCount = pagerAdapter.count
    }

    private class DurationScaledScroller(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {
        private var durationScale = 1.0

        fun setDurationScale(scale: Double) {
            durationScale = scale
        }

        /**
         * Durations are scaled and truncated, so 250 ms at scale 3.0 becomes 750 ms.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * durationScale).toInt())
        }
    }

    companion object {
        private const val AUTO_SCROLL_DURATION_SCALE = 3.0
        private const val AUTO_SCROLL_INTERVAL_MILLIS = 5000L
        private const val AUTO_SCROLL_INTERVAL_END_MILLIS = 2000L
    }
}
