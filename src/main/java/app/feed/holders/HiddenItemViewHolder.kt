/*
 * Renders a hidden item as a one-line message with a link to manage muted sources.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import flipboard.service.Section

class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.hiddenItem, parent, false)) {

    private val messageView: TextView = itemView.findViewById(IdRes.hiddenItemMessage)
    private val manageView: View = itemView.findViewById(IdRes.manageMutedSources)

    init {
        manageView.setOnClickListener { actionHandler.startMuteActivity() }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // Casts the item; any other FeedPackageItem type throws a ClassCastException here.
        packageItem as HiddenItem
        // Line breaks in the message text become spaces, so it reads as a single line.
        messageView.text = itemView.context.getString(packageItem.messageResId)
            .replace("\n", " ")
    }
}
