/*
 * Lays out up to four images in one group. setImages and bindItems both lead to setMediaItems,
 * which grows a pool of FLMediaView children, loads the first items into them through ImageLoader
 * and hides the rest with GONE. Measuring and layout then both use cells(), which splits the group
 * by the number of visible children, and pair each cell with a visible child in child order.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.util.ImageLoader

/**
 * Up to four images laid out together: one fills the group, two sit side by side, three put one
 * large on the left and two stacked on the right, four make a grid.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /** One image of the group: a feed image or a checked (valid) one. */
    open class MediaItem(val image: Image? = null, val validImage: ValidImage? = null) {
        /**
         * Wraps a checked image, so setMediaItems loads it through setValidImage rather than
         * setImage.
         */
        class ImageMedia(image: ValidImage) : MediaItem(validImage = image)
    }

    /** Items under the name some callers use. */
    object Item {
        /**
         * Same as ImageMedia under another name; the image also goes into the validImage slot.
         */
        class ImageItem(image: ValidImage) : MediaItem(validImage = image)
    }

    /**
     * Pool of child views in the order they were added; it only grows here, and views not needed
     * are hidden rather than removed, so later calls reuse them.
     */
    private val mediaViews = ArrayList<FLMediaView>()
    /**
     * Gap between cells: 2 dp in pixels, truncated, e.g. 5 at a density of 2.625.
     */
    private var spacing = (2 * resources.displayMetrics.density).toInt()
    private var active = false

    /**
     * Null images are dropped before the cap of four is applied, so [null, a, b] shows a and b.
     */
    fun setImages(images: List<Image?>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) =
        setMediaItems(images.filterNotNull().map { MediaItem(image = it) }, onClickListener, onLongClickListener)

    fun bindItems(items: List<MediaItem>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) =
        setMediaItems(items, onClickListener, onLongClickListener)

    fun setMediaItems(items: List<MediaItem>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {
        // Only the first MAX_IMAGES items are shown; any further items are ignored.
        val shown = items.take(MAX_IMAGES)
        while (mediaViews.size < shown.size) {
            FLMediaView(context).also {
                mediaViews.add(it)
                addView(it)
            }
        }
        mediaViews.forEachIndexed { index, mediaView ->
            val item = shown.getOrNull(index)
            if (item == null) {
                // cells() counts only views that are not GONE, so a hidden view gets no cell and
                // does not change the split.
                mediaView.visibility = View.GONE
                mediaView.clear()
            } else {
                mediaView.visibility = View.VISIBLE
                mediaView.setOnClickListener(onClickListener)
                mediaView.setOnLongClickListener(onLongClickListener)
                // A null listener also turns clicks off, because passing a null listener alone
                // does not make the view unclickable.
                mediaView.isClickable = onClickListener != null
                // A valid image takes precedence; the plain image is used only when validImage is
                // null.
                val builder = ImageLoader.newBuilder(context)
                (item.validImage?.let { builder.setValidImage(it) } ?: builder.setImage(item.image)).apply {
                    setMediaView(mediaView)
                    loadImageView(mediaView.getOrCreateImageView())
                }
            }
        }
        // A new item count changes how the space is split, so measuring and layout have to run
        // again.
        requestLayout()
    }

    /** Drawn over every image, e.g. a shade. */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        // Each view gets its own mutated copy from the drawable's constant state, so bounds and
        // state are not shared between views; a drawable without a constant state is shared as it
        // is.
        mediaViews.forEach { it.foreground = drawable?.constantState?.newDrawable()?.mutate() ?: drawable }
    }

    /** Whether the page showing the group is the active one; animated images run only then. */
    fun setActive(active: Boolean) {
        this.active = active
        mediaViews.forEach { mediaView ->
            (mediaView.getOrCreateImageView().drawable as? android.graphics.drawable.Animatable)?.let {
                // Only Animatable drawables are started or stopped; all others are left as they
                // are.
                if (active) it.start() else it.stop()
            }
        }
    }

    private fun visibleViews() = mediaViews.filter { it.visibility != View.GONE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no height limit the group is 4:3, e.g. a width of 400 gives a height of 300.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) width * 3 / 4 else MeasureSpec.getSize(heightMeasureSpec)
        // zip stops at the shorter list; here both lists have the visible count, so each visible
        // child is measured at the exact size of one cell.
        cells(width, height).zip(visibleViews()).forEach { (cell, view) ->
            view.measure(MeasureSpec.makeMeasureSpec(cell[2] - cell[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cell[3] - cell[1], MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses the same cells as onMeasure, recomputed from the final size.
        cells(r - l, b - t).zip(visibleViews()).forEach { (cell, view) -> view.layout(cell[0], cell[1], cell[2], cell[3]) }
    }

    /** The left, top, right and bottom of each image's cell. */
    private fun cells(width: Int, height: Int): List<IntArray> {
        // Example with width 302 and spacing 2: halfW is 150, and the right column runs from 152
        // to 302, leaving a 2-pixel gap.
        val halfW = (width - spacing) / 2
        val halfH = (height - spacing) / 2
        val right = halfW + spacing
        val bottom = halfH + spacing
        // The else branch covers four images, the most that setMediaItems shows.
        return when (visibleViews().size) {
            0 -> emptyList()
            1 -> listOf(intArrayOf(0, 0, width, height))
            2 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(right, 0, width, height))
            // Three images: the left one is full height, and the right column is split into a top
            // half and a bottom half.
            3 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(right, 0, width, halfH), intArrayOf(right, bottom, width, height))
            else -> listOf(
                intArrayOf(0, 0, halfW, halfH), intArrayOf(right, 0, width, halfH),
                intArrayOf(0, bottom, halfW, height), intArrayOf(right, bottom, width, height)
            )
        }
    }

    private companion object {
        const val MAX_IMAGES = 4
    }
}
