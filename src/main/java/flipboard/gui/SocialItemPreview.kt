/*
 * A horizontal row: a 48dp square, centre-cropped image with an 8dp end margin, and a title of at
 * most two lines. The title has zero width and weight 1, so it takes the remaining width. setItem
 * shows the item's stripped title, or the author name when there is none. It loads an image only
 * when the item has one and hides the slot otherwise.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.common.ViewUtils
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

/**
 * A one-line preview of an item above its comments: its image, when it has one, and its title.
 */
class SocialItemPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply { maxLines = 2 }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = ViewUtils.dpToPx(48)
        addView(imageView, LayoutParams(size, size).apply { marginEnd = ViewUtils.dpToPx(8) })
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setItem(item: FeedItem) {
        titleView.text = item.strippedTitle ?: item.authorDisplayName
        val image = item.availableImage
        // GONE removes the image slot and its margin, so the title starts at the row's start edge.
        imageView.visibility = if (image != null) VISIBLE else GONE
        if (image != null) {
            ImageLoader.with(context).loadImage(image).loadImageView(imageView)
        }
    }
}
