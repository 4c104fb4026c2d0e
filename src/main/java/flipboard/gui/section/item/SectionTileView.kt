/*
 * A storyboard tile that inflates the section tile layout into itself and fills the inherited
 * image, title and two subtitle view fields from the inflated children.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import resources.R

class SectionTileView : BaseStoryboardTile {
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // Inflation has to come first because the lookups below only find children once they are
        // attached to this view.
        inflate(context, R.layout.section_tile, this)
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
