package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** An image item on a tablet: the image with its title. */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs)
