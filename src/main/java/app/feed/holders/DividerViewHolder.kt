/*
 * Inflates the package divider layout into a view holder; binding does nothing because the divider
 * shows no data from the item.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import app.resources.R
import flipboard.service.Section

class DividerViewHolder(parent: ViewGroup)
    : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_divider, parent, false)) {

    override fun bindItem(packageItem: FeedPackageItem, section: Section) = Unit
}
