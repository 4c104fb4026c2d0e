package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A page box whose items are listed one under another. */
class PageboxList(context: Context, attrs: AttributeSet?) : PageboxView(context, attrs, 1)
