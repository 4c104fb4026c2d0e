/*
 * Base layout for storyboard tiles: subclasses must assign the four lateinit views before reading
 * them, and may attach a suggested section and feed item. The init block gives every instance
 * wrap-content width and match-parent height layout params.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

abstract class BaseStoryboardTile(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ConstraintLayout(context, attrs, defStyleAttr) {

    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView
    var suggestedSection: Section? = null
    var tileItem: FeedItem? = null

    init {
        layoutParams =
            ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
    }
}
