/*
 * Shows a "see more" row at the end of a franchise package; tapping it asks the
 * SectionActionHandler to open that franchise's section. The label text is adjusted once when the
 * holder is built. Binding only records which franchise the row belongs to, and clicks read that
 * stored item.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import actions.FeedTextUtils
import actions.SectionActionHandler
import app.resources.R
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.service.Section

class FranchiseSeeMoreHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_see_more, parent, false)) {

    private val seeMoreTextView: TextView
    /**
     * Set by bindItem. A click before the first bind reads it uninitialized and throws.
     */
    private lateinit var franchiseItem: FranchiseItem<FeedItem>

    init {
        seeMoreTextView = itemView.findViewById(R.id.package_see_more_text)

        // The listener reads franchiseItem when it fires, not now, so it follows whichever item
        // was bound last.
        itemView.setOnClickListener { onSeeMoreClick(this, it) }
        // The label is passed through FeedTextUtils.trimEachWord once here, not on each bind,
        // because it comes from the layout and does not depend on the item.
        seeMoreTextView.text = FeedTextUtils.trimEachWord(seeMoreTextView.text)
    }

    private fun onSeeMoreClick(holder: FranchiseSeeMoreHolder, v: View) {
        val sectionLink = holder.franchiseItem.sectionLink
        // A franchise with no section link makes the row do nothing when tapped.
        if (sectionLink != null) {
            holder.actionHandler.openSubsection(sectionLink)
        }
    }

    public override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // Only a SeeMorePackageItem can be bound; other package items throw ClassCastException.
        this.franchiseItem = (packageItem as SeeMorePackageItem).franchiseItem
    }
}
