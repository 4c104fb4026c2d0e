package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/** A list item: its title, then the titles of its entries, one a line. */
class ListItemView(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs) {
    override fun textOf(item: FeedItem): CharSequence? =
        (listOfNotNull(item.title) + item.items.orEmpty().mapNotNull { it.title }).joinToString("\n")
}
