package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A row of pages turned sideways, under a header naming what they belong to. The pages are made
 * by a [ViewAdapter] from the items given; a page that is a [CarouselPageListener] is told its
 * size and how far it is from the middle while the row scrolls.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Makes the page views of a carousel's items. */
    interface ViewAdapter<T> {
        /** Whether the pages pan a background as they scroll. */
        fun isPannable(): Boolean

        fun createItemView(item: T, index: Int, recycleView: View?, parent: ViewGroup): View

        fun getItemViewType(item: T, index: Int): Int
    }

    /** A page told its size and its offset from the middle (0 in the middle, 1 a page aside). */
    interface CarouselPageListener {
        fun setPageSize(width: Int, height: Int)

        fun setPageOffset(offset: Float)
    }

    private val headerView = TextView(context)
    private val pager = ViewPager(context)
    private var items: List<Any?> = emptyList()
    private val pageViews = HashMap<Int, View>()
    private var isAd = false

    /** Makes the pages; set before the items. */
    var viewAdapter: ViewAdapter<*>? = null

    init {
        orientation = VERTICAL
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        pager.adapter = PageAdapter()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                for ((index, page) in pageViews) {
                    (page as? CarouselPageListener)?.setPageOffset(index - position - positionOffset)
                }
            }
        })
    }

    /** The height of the header above the pages. */
    val headerHeight: Int get() = headerView.measuredHeight

    /** The number of pages. */
    val viewCount: Int get() = items.size

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) = pager.addOnPageChangeListener(listener)

    fun setItems(items: List<*>) {
        this.items = items
        pageViews.clear()
        pager.adapter?.notifyDataSetChanged()
    }

    /** The page view at [index], while it is made. */
    fun getViewAt(index: Int): View? = pageViews[index]

    /** Makes the pages again; [keepPosition] stays on the current page, otherwise goes to the first. */
    fun refresh(keepPosition: Boolean) {
        val current = pager.currentItem
        pageViews.clear()
        pager.adapter = PageAdapter()
        if (keepPosition) pager.currentItem = current
    }

    /** Names the section and item the pages belong to in the header. */
    fun bindHeader(section: Section, item: FeedItem) {
        headerView.text = item.title ?: section.title
    }

    /** Says in the header that more pages follow to the side. */
    fun showArrowHint() {
        headerView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_media_next, 0)
    }

    /** Marks the pages as an ad: the header is drawn in the ad colors. */
    fun markAsAd() {
        isAd = true
        headerView.setBackgroundColor(Color.LTGRAY)
    }

    /** Whether the page at [position] keeps the default colors (ads do not). */
    fun usesDefaultColors(position: Int): Boolean = !isAd

    private inner class PageAdapter : PagerAdapter() {
        override fun getCount(): Int = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            @Suppress("UNCHECKED_CAST")
            val adapter = viewAdapter as ViewAdapter<Any?>
            val page = adapter.createItemView(items[position], position, null, container)
            (page as? CarouselPageListener)?.setPageSize(container.width, container.height)
            pageViews[position] = page
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
            pageViews.remove(position)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun getItemPosition(obj: Any): Int = POSITION_NONE
    }
}
