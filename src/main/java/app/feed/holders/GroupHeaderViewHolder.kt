/*
 * Shows a group header with a title, a subtitle and an optional opt-out button, and passes opt-out
 * clicks to the section action handler for the bound group's franchise item.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import actions.SectionActionHandler
import flipboard.service.Section
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.common.setTextOrHide

/**
 * Inflates its own layout from the parent's context instead of taking a pre-inflated view.
 */
class GroupHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
        PackageViewHolder(LayoutInflater.from(parent.context)
        .inflate(LayoutRes.group_header, parent, false)) {

    private lateinit var groupHeaderItem: PackageHeaderItem2
    private val title = itemView.findViewById<TextView>(IdRes.group_header_title)
    private val subtitle = itemView.findViewById<TextView>(IdRes.group_header_subtitle)
    private val optOutButton = itemView.findViewById<View>(IdRes.group_header_opt_out)

    init {
        // The listener reads the current bound item at click time, so it stays valid across
        // rebinds.
        optOutButton.setOnClickListener { onOptOutClick(this, it) }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // Assumes the adapter only routes PackageHeaderItem2 instances here; any other type fails
        // the cast.
        groupHeaderItem = packageItem as PackageHeaderItem2

        title.text = groupHeaderItem.title
        // Featured groups replace the description with a fixed subtitle; setTextOrHide handles an
        // empty description.
        subtitle.setTextOrHide(if (groupHeaderItem.featured) itemView.context.getString(StringRes.featured_group_subtitle) else groupHeaderItem.description)
        // Opt-out needs both a title and an opt-out link.
        optOutButton.isVisible = groupHeaderItem.title != null
                && groupHeaderItem.franchiseItem.legacyItem.optOutSectionLink != null
    }

    companion object {
        private fun onOptOutClick(viewHolder: GroupHeaderViewHolder, view: View) {
            // Relies on bindItem having run first; clicking before any bind would hit the
            // uninitialized lateinit field.
            viewHolder.actionHandler.optOutGroup(viewHolder.groupHeaderItem.franchiseItem)
        }
    }
}
