package flipboard.gui.firstrun

import android.content.Context
import android.graphics.Typeface
import android.view.View
import flipboard.gui.FLStaticTextView
import flipboard.model.FirstRunSection

/** The grid of categories offered on first run. */
object SelectCategoriesGrid {
    /** Shows [tile], the tile of [section], as picked or not: a picked tile is selected and its title bold. */
    @JvmStatic
    fun updateTileSelection(context: Context, tile: View, tileTitle: FLStaticTextView?, section: FirstRunSection, selected: Boolean) {
        tile.isSelected = selected
        tile.alpha = if (selected) 1f else 0.7f
        tileTitle?.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        tile.contentDescription = section.title
    }
}
