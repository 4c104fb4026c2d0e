package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * The tablet table of contents' cover page, drawn over the image of the user's cover stories.
 */
class CoverPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    /**
     * Puts the cover stories image behind the page's content, again each time they load; without
     * one the page keeps its plain background.
     */
    fun prepare() {
        val image = FlipboardManager.instance.user.coverStories?.tocItem?.availableImage ?: return
        if (imageView.parent == null) addView(imageView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ImageLoader.newBuilder(context).load(image).into(imageView)
    }
}
