package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A page box whose items stand side by side, three to a row. */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : PageboxView(context, attrs, 3)
