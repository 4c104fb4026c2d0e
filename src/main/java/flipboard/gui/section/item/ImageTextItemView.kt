package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * An item shown as its image and title, the image either above the text or to its right. Items of
 * one page that put the image on the right can be given one common image width, so that their
 * texts line up.
 */
open class ImageTextItemView(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs) {
    enum class Layout { IMAGE_TOP, IMAGE_RIGHT }

    var layout: Layout = Layout.IMAGE_TOP
        set(value) {
            field = value
            orientation = if (value == Layout.IMAGE_RIGHT) HORIZONTAL else VERTICAL
            requestLayout()
        }

    /** The width of the image in the image-right layout: the one set, else the measured one. */
    var commonImageWidth: Int = 0
        get() = if (field > 0) field else imageView?.measuredWidth ?: 0
        set(value) {
            field = value
            imageView?.let { image ->
                image.layoutParams = image.layoutParams?.also { it.width = if (value > 0) value else LayoutParams.WRAP_CONTENT }
            }
        }
}
