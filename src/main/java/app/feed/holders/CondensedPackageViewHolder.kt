/*
 * Inflates a condensed package header row and fills it from a PackageHeaderItem: title, optional
 * linkified description, author avatar with a verified badge, author name and a conditional follow
 * button. Each bindItem call stores the header in a lateinit field, which the author-row click
 * listener set up in init reads later. So bindItem must run before the author row can be clicked,
 * and every bind resets visibility and drawables so that a recycled row keeps nothing from the
 * item it showed before.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import actions.SectionActionHandler
import actions.linkifyText
import app.common.getColorCompat
import app.common.setTextOrHide
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CondensedPackageViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIdsK.package_header_condensed, parent, false)) {

    private val titleText: TextView = itemView.findViewById(IdRes.package_header_condensed_title)
    private val descriptionText: TextView = itemView.findViewById(IdRes.package_header_condensed_description)
    private val authorText: TextView = itemView.findViewById(IdRes.package_header_condensed_author)
    private val avatarView: FLMediaView = itemView.findViewById(IdRes.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(IdRes.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(IdRes.package_header_condensed_author_container)

    /**
     * Replaced on each bind, so the single listener from init always acts on the header bound most
     * recently.
     */
    private lateinit var packageHeader: PackageHeaderItem

    init {
        // A header with no author link makes the click do nothing; otherwise the author's section
        // opens with "package_author" passed as the source.
        authorContainer.setOnClickListener { packageHeader.authorSectionLink?.let { link -> actionHandler.openSubsection(link, "package_author") } }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // The cast throws ClassCastException if this holder is handed any FeedPackageItem other
        // than a PackageHeaderItem.
        packageHeader = packageItem as PackageHeaderItem

        titleText.setText(packageHeader.title)

        // A null description passes null through; otherwise each link tapped inside the text opens
        // its section through the action handler, drawn in link_color.
        descriptionText.setTextOrHide(
            packageHeader.description?.let {
                it.linkifyText(
                    null, itemView.context.getColorCompat(ColorRes2.link_color)
                ) { actionHandler.openSubsection(it) }
            }
        )

        val image = packageHeader.authorImage
        // Visibility is set in both branches because a recycled holder would otherwise keep the
        // previous item's avatar state.
        if (image == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(itemView.context).circleCrop().placeholder(DrawableRes.avatar_placeholder).load(image).into(avatarView)
        }

        // A resource id of 0 means no drawable, so an unverified author clears any badge left from
        // an earlier bind.
        val verifiedDrawable = if (packageHeader.isAuthorVerified) DrawableRes.verified_badge else 0
        authorText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)
        authorText.text = packageHeader.authorSectionLink?.title

        // Null when there is no author link; otherwise the user's section for that link is fetched
        // or created.
        val authorSection = packageHeader.authorSectionLink?.let { FlipboardManager.instance.user.getOrCreateSectionForValidLink(it) }

        // Comparing with false hides the button both for an author already followed and for a
        // missing section: no link gives null, and null == false is false.
        if (packageHeader.showFollowButton && authorSection?.isFollowing == false) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            followButton.setFeedId(section.remoteId)

        } else {
            followButton.visibility = View.GONE
        }

    }
}
