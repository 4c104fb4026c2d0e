/*
 * Builds a storyboard tile from the media_tile_view layout: the init block inflates it into this
 * view and hands its image, title and two subtitle views to the fields inherited from
 * BaseStoryboardTile.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import resources.R

class MediaTileView constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    BaseStoryboardTile(context, attrs, defStyle) {
    init {
// Inflate the main layout
        ViewGroup.inflate(context, R.layout.media_tile_view, this)
// Configure the inner views
        imageView = findViewById<View>(R.id.tile_image_view) as FLMediaView
        titleView = findViewById<View>(R.id.tile_title_view) as TextView
        primarySubTitleView = findViewById<View>(R.id.tile_primary_subtitle_view) as TextView
        secondarySubTitleView = findViewById<View>(R.id.tile_secondary_subtitle_view) as TextView
    }
}
