/*
 * Binds a sponsor header row. It always sets the sponsor name and, when an image is present, loads
 * it fit-centered into the icon.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R.id as IdRes
import app.resources.R.layout as LAYOUT
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(LAYOUT.sponsor_header_module, parent, false)
) {
    private val icon: FLMediaView = itemView.findViewById(IdRes.package_sponsor_header_icon)
    private val name: TextView = itemView.findViewById(IdRes.package_sponsor_header_name)

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        val item = packageItem as SponsorHeaderItem
        // The icon is cleared on every bind, including binds where it is then hidden.
        icon.clear()
        val image = item.image
        if (image != null) {
            icon.visibility = View.VISIBLE
            ImageLoader.newBuilder(itemView.context)
                .scaleFitCenter()
                .load(image)
                .into(icon)
        } else {
            // GONE rather than INVISIBLE, so the icon takes no layout space.
            icon.visibility = View.GONE
        }
        name.text = item.name
    }
}
