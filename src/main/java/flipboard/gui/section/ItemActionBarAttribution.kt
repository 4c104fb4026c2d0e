package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** The attribution line of an item's action bar; for a status it names the status's author. */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet?) : AttributionView(context, attrs) {
    fun bindStatus(section: Section?, item: FeedItem) {
        show(item.authorDisplayName, item)
    }
}
