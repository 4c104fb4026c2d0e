/*
 * Fills a feed slot for an ad with an empty placeholder view. The view is sized to the ad view's
 * measured width and height including margins. It also reports the ad's position to position
 * lookups.
 */
package app.feed.holders

import android.view.View
import android.view.ViewGroup
import app.feed.holders.ItemPositionProvider
import flipboard.gui.MarginViewGroup
import flipboard.service.Section

class PackageItemViewHolder(
    parent: ViewGroup
) : PackageViewHolder(View(parent.context)), ItemPositionProvider {
    /**
     * Reads the bound item, so it is valid only after bindItem has run.
     */
    override fun getItemPosition(): Int = item.adHolder.ad.position

    internal lateinit var item: AdShadowItem

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        item = packageItem as AdShadowItem
        val view = item.adHolder.adView
        itemView.layoutParams = ViewGroup.LayoutParams(
            MarginViewGroup.getMeasuredWidthWithMargins(view),
            MarginViewGroup.getMeasuredHeightWithMargins(view)
        )
    }
}
