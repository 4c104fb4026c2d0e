package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An activity (someone liked, shared or commented on an item): its text above the view of the
 * item it refers to.
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs) {
    /** The view of the referred item, shown below the activity text. */
    var childView: ItemView? = null
        set(value) {
            field?.view?.let { removeView(it) }
            field = value
            value?.view?.let { addView(it) }
        }

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        super.bindItem(parentSection, section, item)
        imageView?.visibility = View.GONE
        item?.refersTo?.let { childView?.bind(parentSection, section, it) }
    }
}
