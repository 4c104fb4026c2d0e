package app.feed.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/**
 * A subclass may expect one FeedPackageItem subtype and cast it in bindItem.
 */
abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Update the holder with the given item.
     */
    abstract fun bindItem(packageItem: FeedPackageItem, section: Section)
}
