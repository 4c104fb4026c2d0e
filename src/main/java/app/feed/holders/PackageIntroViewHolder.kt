/*
 * Inflates the package intro row and binds an IntroItem's text, author name and author description
 * into it. bindItem stores the item in a lateinit field that the author-name click listener
 * registered in init reads, so the listener always acts on the item bound most recently, and
 * bindItem must run before the name can be clicked.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import actions.SectionActionHandler
import app.common.setTextOrHide
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import flipboard.service.Section

class PackageIntroViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIdsK.package_item_intro, parent, false)) {
    private val introText: TextView = itemView.findViewById(IdRes.package_item_intro_text)
    private val authorName: TextView = itemView.findViewById(IdRes.package_item_intro_author_name)
    private val authorDescription: TextView = itemView.findViewById(IdRes.package_item_intro_author_description)
    private lateinit var introItem: IntroItem

    init {
        authorName.setOnClickListener {
            // An intro without an author link makes the click do nothing.
            introItem.authorSectionLink?.let { link -> actionHandler.openSubsection(link) }
        }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // The cast throws if this holder receives any FeedPackageItem that is not an IntroItem.
        introItem = packageItem as IntroItem
        introText.setText(introItem.text)
        authorName.setTextOrHide(introItem.authorName)
        authorDescription.setTextOrHide(introItem.authorDescription)
    }

}
