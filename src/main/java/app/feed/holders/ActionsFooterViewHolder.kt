/*
 * Binds the footer shown at the end of a feed and picks one of three layouts from the section and
 * the package item. The constructor inflates the footer layout, looks up the title, the
 * description and the two share buttons, and wires both buttons to open the section page with the
 * same source tag. After that, bindItem only changes text and visibility.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R.id as IdRes
import app.resources.R.layout as LAYOUT
import app.resources.R.string as STRING
import flipboard.gui.IconButton
import flipboard.service.Section

class ActionsFooterViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(LAYOUT.layout_actions_footer, parent, false)) {

    private val footerTitle: TextView = itemView.findViewById(IdRes.actions_footer_title)
    private val footerDescription: TextView = itemView.findViewById(IdRes.actions_footer_description)
    private val largeShareButton: IconButton = itemView.findViewById(IdRes.actions_large_share_button)
    private val smallShareButton: IconButton = itemView.findViewById(IdRes.actions_small_share_button)

    init {
        // Both buttons report the same tag, so the handler cannot tell which one was tapped.
        smallShareButton.setOnClickListener { actionHandler.openSectionPage("layout_end_of_feed") }
        largeShareButton.setOnClickListener { actionHandler.openSectionPage("layout_end_of_feed") }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        val context = itemView.context
        // Each branch sets the visibility of all four views, so a recycled holder keeps nothing
        // from its last bind. A dynamic feed takes precedence over the item's showActions flag.
        if (section.isDynamicFeed) {
            footerTitle.text = context.getString(STRING.shared_end_of_stream_headline)
            footerDescription.text = context.getString(STRING.shared_end_of_stream_description)
            footerTitle.visibility = View.VISIBLE
            footerDescription.visibility = View.VISIBLE
            largeShareButton.visibility = View.GONE
            smallShareButton.visibility = View.VISIBLE
        } else if (packageItem is FeedActionsItem && packageItem.showActions) {
            footerTitle.visibility = View.GONE
            footerDescription.text = context.getString(STRING.footer_end_of_stream)
            footerDescription.visibility = View.VISIBLE
            largeShareButton.visibility = View.GONE
            smallShareButton.visibility = View.VISIBLE
        } else {
            largeShareButton.visibility = View.VISIBLE
            smallShareButton.visibility = View.GONE
            footerTitle.visibility = View.GONE
            footerDescription.visibility = View.GONE
        }
    }
}
