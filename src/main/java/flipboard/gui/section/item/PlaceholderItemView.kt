package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem

/**
 * Stands in a page for an item that is not shown (hidden by the user, or of a kind the page has no
 * view for): the given layout, with no item.
 */
class PlaceholderItemView(context: Context, parent: ViewGroup?, layoutId: Int) : ItemView {
    private val placeholder: View = LayoutInflater.from(context).inflate(layoutId, parent, false)

    override fun getView(): View = placeholder

    override fun getItem(): FeedItem? = null
}
