package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

/** The attribution line of an item card. */
class AttributionSmall(context: Context, attrs: AttributeSet?) : AttributionView(context, attrs) {
    /** Shown only when there is something to show. */
    fun shouldShow(): Boolean = hasContent()
}
