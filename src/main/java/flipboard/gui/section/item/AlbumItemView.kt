package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.model.Image

/** An album: its title, and the image of its first picture when it has none of its own. */
class AlbumItemView(context: Context, attrs: AttributeSet?) : SimpleItemView(context, attrs) {
    override fun imageOf(item: FeedItem): Image? =
        item.availableImage ?: item.items?.firstNotNullOfOrNull { it.availableImage }
}
