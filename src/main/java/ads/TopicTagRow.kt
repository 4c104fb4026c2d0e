/*
 * Builds a horizontal row with a fixed number of inflated TopicTagViews, with fixed-width Space
 * views between them and side padding on both ends. It also reports how much screen width remains
 * for the tags themselves. All views are created in the constructor, and topicTagViews keeps them
 * in display order.
 */
package ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import app.common.ViewUtils
import app.resources.R.dimen as DimenRes
import app.resources.R.layout as LayoutRes
import flipboard.gui.TopicTagView

@SuppressLint("ViewConstructor")
class TopicTagRow(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    private val sidePadding: Int
    private val itemSpacing: Int
    val topicTagViews: List<TopicTagView>

    val totalAvailableWidthForTopicTagViews: Int

    init {
        sidePadding = context.resources.getDimensionPixelSize(DimenRes.topicTagSidePadding)
        itemSpacing = context.resources.getDimensionPixelSize(DimenRes.topicTagSpacing)
        // A count of zero or less throws IllegalArgumentException before any view is added.
        require(maxTopicsPerRow >= 1) { "maxTopicsPerRow must be >= 1" }
        setPadding(sidePadding, 0, sidePadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        topicTagViews = List(maxTopicsPerRow) {
            inflateTopicTagView(this@TopicTagRow)
        }

        // A Space is added only between tags, so n tags get n-1 gaps.
        for (i in 0 until maxTopicsPerRow) {
            if (i > 0) {
                addView(Space(context), itemSpacing, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(topicTagViews[i])
        }

        // This uses the screen width, not the measured parent width. For example, a 1080 screen
        // with 16 padding on each side, 8 spacing and 3 tags gives 1080-32-16 = 1032.
        totalAvailableWidthForTopicTagViews = ViewUtils.screenWidth() - paddingLeft - paddingRight - ((maxTopicsPerRow - 1) * itemSpacing)
    }

    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView {
        // attachToRoot is false, so the parent only supplies layout params and the view is added
        // in the constructor loop.
        return LayoutInflater.from(parent.context).inflate(LayoutRes.topic_tag_view, parent, false) as TopicTagView
    }
}
