/*
 * Moves the title layout's indicator in step with ViewPager events, and keeps the latest scroll
 * state so that a page selection snaps the indicator only when idle.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

class SlidingTitlePageListener internal constructor(private val layout: SlidingTitleLayout) :
    ViewPager.OnPageChangeListener {
    private var scrollState = 0
    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val titleCount = SlidingTitleLayout.getTitleContainer(layout).childCount
        if (titleCount == 0 || position < 0 || position >= titleCount) {
            return
        }
        SlidingTitleLayout.scrollIndicator(layout, position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        // While dragging or settling, onPageScrolled already moves the indicator, so only an idle
        // selection, such as a jump set in code, needs the snap to offset 0.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            SlidingTitleLayout.scrollIndicator(layout, position, 0.0f)
        }
    }

}
