package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** An audio item: its cover image and title. */
class AudioView(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs) {
    /** Whether the title is shown, and whether the view fills its area to the edges. */
    fun setup(showTitle: Boolean, fullBleed: Boolean) {
        textView?.visibility = if (showTitle) View.VISIBLE else View.GONE
        setIsFullBleed(fullBleed)
    }
}
