package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A page box whose items are laid out two to a row. */
class PageboxGrid(context: Context, attrs: AttributeSet?) : PageboxView(context, attrs, 2)
