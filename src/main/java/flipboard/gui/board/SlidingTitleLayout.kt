/*
 * setElements builds one row per page inside titleContainer, which shares a FrameLayout with a 2dp
 * indicator pinned to its bottom. The companion scrollIndicator reads the laid-out left and width
 * of those rows to size and place the indicator and to center the scroll. Because it needs
 * measured rows, setElements defers its first call with post. The pager set by setPager is shared
 * state: title taps write its current item, while currentSelected and the first indicator
 * placement read it and fall back to page 0 when no pager is set.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.common.ViewUtils
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * A scrolling row of page titles above a pager, with an indicator line under the current page.
 * Tapping a title shows its page; scrolling the pager slides the indicator between titles.
 */
class SlidingTitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    /** The pages whose titles this layout shows. */
    interface ElementsHost {
        fun getItemCount(): Int
        fun getTitle(position: Int): CharSequence
        /**
         * scrollIndicator hides the indicator, keeping its space, while the page at position
         * reports true here.
         */
        fun isCreatorPage(position: Int): Boolean
        fun isNglCreatorPage(position: Int): Boolean
        /**
         * When non-null, a 24dp image is placed before the page's logo or title.
         */
        fun getAvatar(position: Int): Image?
        fun getLogo(position: Int): Image?
    }

    /** A source of page titles and images. */
    interface SlidingTitleSource {
        val pageCount: Int
        fun getImage(position: Int): Image?
        fun getSecondaryImage(position: Int): Image?
        fun getTitle(position: Int): String
        fun isSelectable(position: Int): Boolean
        fun isEnabled(position: Int): Boolean
    }

    /**
     * Holds one child per page index, so child index equals pager position; getTitleView,
     * currentSelected and scrollIndicator rely on that.
     */
    private val titleContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * The color is the default text color of a freshly made TextView, not the color of any title.
     */
    private val indicator = View(context).apply { setBackgroundColor(currentTextColor()) }
    private var pager: ViewPager? = null
    private var elements: ElementsHost? = null

    init {
        isHorizontalScrollBarEnabled = false
        val content = FrameLayout(context)
        content.addView(titleContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The indicator starts with zero width and stays invisible until scrollIndicator gives it
        // a width and offset.
        content.addView(indicator, FrameLayout.LayoutParams(0, ViewUtils.dpToPx(2), Gravity.BOTTOM))
        addView(content, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** The title of the page the pager shows. */
    val currentSelected: View
        get() = titleContainer.getChildAt(pager?.currentItem ?: 0) ?: this

    /**
     * Null when position has no title, for example before setElements.
     */
    fun getTitleView(position: Int): View? = titleContainer.getChildAt(position)

    fun setPager(viewPager: ViewPager) {
        pager = viewPager
        // Each call adds another listener instead of replacing the earlier one.
        viewPager.addOnPageChangeListener(SlidingTitlePageListener(this))
    }

    /** Rebuilds the titles from [host] and moves the indicator to the pager's current page. */
    fun setElements(host: ElementsHost) {
        elements = host
        // Old rows are dropped so child indexes keep matching page positions.
        titleContainer.removeAllViews()
        val padding = ViewUtils.dpToPx(12)
        for (position in 0 until host.getItemCount()) {
            val item = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                // The pager is read at tap time, so a tap before setPager does nothing.
                setOnClickListener { pager?.currentItem = position }
            }
            val avatar = host.getAvatar(position)
            if (avatar != null) {
                val size = ViewUtils.dpToPx(24)
                val avatarView = ImageView(context)
                // The avatar is 24dp square, with a 6dp gap after it (half of the 12dp padding).
                item.addView(avatarView, LinearLayout.LayoutParams(size, size).apply { marginEnd = padding / 2 })
                ImageLoader.with(context).loadImage(avatar).loadImageView(avatarView)
            }
            val logo = host.getLogo(position)
            // With a logo, the logo takes the place of the text title, and the title becomes its
            // content description.
            if (logo != null) {
                val logoView = ImageView(context).apply { contentDescription = host.getTitle(position) }
                item.addView(logoView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(24)))
                ImageLoader.with(context).loadImage(logo).loadImageView(logoView)
            } else {
                item.addView(TextView(context).apply { text = host.getTitle(position) })
            }
            titleContainer.addView(item)
        }
        // Deferred to the message queue so the rows have real left and width values when
        // scrollIndicator reads them.
        post { scrollIndicator(this, pager?.currentItem ?: 0, 0f) }
    }

    /**
     * Past the last section page the titles shrink toward [magSmall] and shift by [xOffset], in
     * step with [progress] (0 to 1).
     */
    fun setScrollProgress(progress: Float, magSmall: Float, xOffset: Float) {
        // Example: with magSmall 0.6 and progress 0.5, scale is 0.8 and translation is half of
        // xOffset; at progress 1 the scale reaches magSmall.
        val scale = 1f + (magSmall - 1f) * progress
        // Pivot at the left edge keeps the first title anchored while the row shrinks.
        titleContainer.pivotX = 0f
        titleContainer.scaleX = scale
        titleContainer.scaleY = scale
        titleContainer.translationX = xOffset * progress
    }

    private fun currentTextColor(): Int = TextView(context).currentTextColor

    companion object {
        fun getTitleContainer(layout: SlidingTitleLayout): ViewGroup = layout.titleContainer

        /** Places the indicator under the title at [position], moved [offset] of the way to the next. */
        fun scrollIndicator(layout: SlidingTitleLayout, position: Int, offset: Float) {
            val container = layout.titleContainer
            // With no title at position, for example an empty host, nothing changes.
            val current = container.getChildAt(position) ?: return
            // On the last title there is no next one, so it interpolates against itself and offset
            // has no effect.
            val next = container.getChildAt(position + 1) ?: current
            // Example: current left 0 and width 100, next left 100 and width 60, offset 0.5 gives
            // left 50 and width 80.
            val left = current.left + (next.left - current.left) * offset
            val width = current.width + (next.width - current.width) * offset
            layout.indicator.translationX = left
            layout.indicator.layoutParams = layout.indicator.layoutParams.apply { this.width = width.toInt() }
            layout.indicator.visibility = if (layout.elements?.isCreatorPage(position) == true) View.INVISIBLE else View.VISIBLE
            // Centers the indicator in the layout: left 50, width 80 and layout width 400 give
            // -110, which smoothScrollTo clamps to 0.
            layout.smoothScrollTo((left + width / 2 - layout.width / 2).toInt(), 0)
        }
    }
}
