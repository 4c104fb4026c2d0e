package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/**
 * A tag naming a topic. Bound to a topic link, a tap opens the topic; it can be selected, e.g.
 * in a topic picker.
 */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyle) {

    init {
        isSingleLine = true
    }

    private var touchScalingEnabled = false

    /** With [enabled], the tag shrinks a little while it is pressed. */
    fun setTouchScalingEnabled(enabled: Boolean) {
        touchScalingEnabled = enabled
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (touchScalingEnabled) {
            val scale = if (pressed) 0.95f else 1f
            animate().scaleX(scale).scaleY(scale).setDuration(100).start()
        }
    }

    fun setTopicText(title: CharSequence?) {
        text = title
    }

    /** Shows the topic of [item] (in [section]) named by [topicLink]; a tap opens the topic. */
    fun setTopic(section: Section, item: FeedItem, topicLink: FeedSectionLink) {
        setTopicText(topicLink.title)
        setOnClickListener { SectionNavigator.forLink(topicLink).open(context, "topic_tag") }
    }
}
