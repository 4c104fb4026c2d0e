package flipboard.flip

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager

/**
 * A pager that turns whole pages, sideways (HORIZONTAL) or up and down (VERTICAL).
 */
open class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class ScrollState { IDLE, DRAGGING, SETTLING }

    private var orientation = Orientation.VERTICAL
    private var onStateChanged: ((ScrollState) -> Unit)? = null
    private val flipProgressListeners = mutableListOf<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = mutableListOf<(Int, Boolean) -> Unit>()
    private var blockParentTouchesAfterFirstPage = false
    private var dragging = false
    private var headerView: View? = null
    private var footerView: View? = null

    init {
        setOrientation(orientation)
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Progress is the share of the turn done toward the target page: forward turns
                // start at the current page, backward turns at the page before it.
                val from = currentItem
                if (position >= from) {
                    if (position + 1 < (adapter?.count ?: 0)) {
                        flipProgressListeners.toList().forEach { it(positionOffset, from, position + 1) }
                    }
                } else {
                    flipProgressListeners.toList().forEach { it(1f - positionOffset, from, position) }
                }
            }

            override fun onPageSelected(position: Int) {
                pageSelectedListeners.toList().forEach { it(position, dragging) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_DRAGGING) dragging = true else if (state == SCROLL_STATE_IDLE) dragging = false
                onStateChanged?.invoke(when (state) {
                    SCROLL_STATE_DRAGGING -> ScrollState.DRAGGING
                    SCROLL_STATE_SETTLING -> ScrollState.SETTLING
                    else -> ScrollState.IDLE
                })
            }
        })
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        // Vertical turns lay each page over the previous one's place and feed the pager swapped
        // touch axes, so a vertical swipe drives the page change.
        setPageTransformer(false, if (orientation == Orientation.VERTICAL) VerticalTransformer else null)
        overScrollMode = if (orientation == Orientation.VERTICAL) View.OVER_SCROLL_NEVER else View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }

    fun setOnStateChangedListener(listener: ((ScrollState) -> Unit)?) {
        onStateChanged = listener
    }

    fun getCurrentPageIndex(): Int = currentItem

    fun setCurrentPageIndex(index: Int) {
        currentItem = index
    }

    fun scrollToPage(index: Int, animate: Boolean) = setCurrentItem(index, animate)

    /** [listener] gets the progress (0 to 1) of each turn, with the page it starts from and the one it goes to. */
    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.add(listener)
    }

    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    /** [listener] gets each newly selected page and whether the user's drag selected it. */
    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    /** Past the first page, touches are kept from the parents, so an outer pager cannot take the turn. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    /** [view] fills the pager behind the first page; [params] is not used. */
    fun addHeaderView(view: View, params: ViewGroup.LayoutParams?) {
        headerView = view
        invalidate()
    }

    /** [view] fills the pager behind the last page; [params] is not used. */
    fun addFooterView(view: View, params: ViewGroup.LayoutParams?) {
        footerView = view
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val edgeView = when (currentItem) {
            0 -> headerView
            (adapter?.count ?: 0) - 1 -> footerView
            else -> null
        }
        if (edgeView != null) {
            edgeView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            edgeView.layout(0, 0, width, height)
            val saveCount = canvas.save()
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            edgeView.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
        super.dispatchDraw(canvas)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (blockParentTouchesAfterFirstPage && currentItem > 0 && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (orientation == Orientation.HORIZONTAL) return super.onInterceptTouchEvent(ev)
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean =
        if (orientation == Orientation.HORIZONTAL) super.onTouchEvent(ev) else super.onTouchEvent(swapXY(ev))

    private fun swapXY(ev: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        ev.setLocation(ev.y / height * width, ev.x / width * height)
        return ev
    }

    private object VerticalTransformer : PageTransformer {
        override fun transformPage(page: View, position: Float) {
            page.translationX = page.width * -position
            page.translationY = if (position in -1f..1f) position * page.height else 0f
            page.alpha = if (position in -1f..1f) 1f else 0f
        }
    }
}
