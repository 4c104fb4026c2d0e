package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

/** The attribution line of an article on a tablet. */
class AttributionTablet(context: Context, attrs: AttributeSet?) : AttributionView(context, attrs)
