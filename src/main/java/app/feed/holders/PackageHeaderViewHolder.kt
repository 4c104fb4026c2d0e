/*
 * Binds a cover package to the inflated package header layout. The constructor looks up every
 * child view once and wires the author tap. Each bindItem call then stores the package and shows
 * or hides the header image and attribution, title, avatar, author line, follow button,
 * disclaimer, subtitle and corner brackets. Author taps and section links tapped in the subtitle
 * open subsections through the supplied action handler. A tap must come after a bind, because the
 * click handler reads the package stored by the last bind.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import actions.FeedTextUtils
import actions.SectionActionHandler
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.setTextOrHide
import app.resources.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {
    private val imageContainer: View
    private val headerImage: FLMediaView
    private val imageAttribution: TextView
    private val title: TextView
    private val authorContainer: View
    private val avatar: FLMediaView
    private val author: TextView
    private val timestamp: TextView
    private val followButton: FollowButton
    private val subtitle: TextView
    private val disclaimerTextView: TextView
    private val disclaimerDivider: View
    private val cornerBracketTopLeft: View
    private val cornerBracketBottomRight: View

    /**
     * Set only by bindItem. Reading it before the first bind, such as on an early author tap,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: CoverPackage

    init {
        imageContainer = itemView.findViewById(R.id.package_header_image_container)
        headerImage = itemView.findViewById(R.id.package_header_image)
        imageAttribution = itemView.findViewById(R.id.package_header_image_attribution)
        title = itemView.findViewById(R.id.package_header_title)
        authorContainer = itemView.findViewById(R.id.package_header_author_container)
        avatar = itemView.findViewById(R.id.package_header_avatar)
        author = itemView.findViewById(R.id.package_header_author)
        timestamp = itemView.findViewById(R.id.package_header_timestamp)
        followButton = itemView.findViewById(R.id.package_header_author_follow_button)
        subtitle = itemView.findViewById(R.id.package_header_subtitle)
        disclaimerTextView = itemView.findViewById(R.id.package_header_disclaimer_text_view)
        disclaimerDivider = itemView.findViewById(R.id.package_header_disclaimer_divider)
        cornerBracketTopLeft = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
        cornerBracketBottomRight = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

        authorContainer.setOnClickListener { v ->
            onAuthorClicked(v)
        }
    }

    /**
     * Does nothing when the bound package has no author section link. Otherwise it opens that
     * section with "package_author" as the origin.
     */
    private fun onAuthorClicked(view: View) {
        packageHeader.authorSectionLink?.let {
            actionHandler.openSubsection(it, "package_author")
        }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // The cast throws ClassCastException when the item is not a CoverPackage.
        packageHeader = packageItem as CoverPackage

        val context = itemView.context

        val featuredImage = packageHeader.image
        // Each branch sets visibility explicitly, because a reused holder would otherwise keep the
        // previous package's state.
        if (featuredImage == null) {
            imageContainer.visibility = View.GONE
            imageAttribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .load(featuredImage)
                    .into(headerImage)
            imageAttribution.visibility = View.VISIBLE
            // The attribution is formatted with attribution_format only when present. Otherwise
            // null goes to setTextOrHide.
            setTextOrHide(imageAttribution, packageHeader.attribution?.let { context.getString(R.string.attribution_format, it) })

            (imageContainer.layoutParams as MarginLayoutParams).let {
                // This reads the visibility that setTextOrHide left above, so it must stay after
                // that call. A visible attribution line sits flush under the image with no margin.
                // Otherwise the image container gets the default padding as its bottom margin.
                it.bottomMargin = when(imageAttribution.visibility) {
                    View.VISIBLE -> 0
                    else -> context.resources.getDimensionPixelSize(R.dimen.defaultpadding)
                }

                // Assigning the params back makes the view apply the changed margin.
                imageContainer.layoutParams = it
            }
        }

        title.text = packageHeader.title

        val authorImage = packageHeader.authorImage
        if (authorImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_placeholder)
                    .load(authorImage)
                    .into(avatar)
        }

        packageHeader.getCoverItem().legacyItem.let {
            // A resource id of 0 means no drawable. Unverified authors therefore get any earlier
            // badge cleared from the end position.
            val verifiedResId = if (it.verifiedType != null) R.drawable.verified_badge_24dp else 0
            author.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedResId, 0)

            setTextOrHide(author, FeedTextUtils.buildAuthorLine(it, context, context.getThemeValue(R.attr.cardTitleColor), FlipboardManager.instance.mediumTypeface))
            // Here the inner it is the author section link, not the legacy item.
            val authorSection = it.authorSectionLink?.let {
                FlipboardManager.instance.user.getOrCreateSectionForLink(it)
            }

            // The follow button appears only when the header is shown, the author's section
            // resolves and the user does not already follow it. The button then records the
            // current section's remote id as its feed id.
            if (packageHeader.isShowHeader && authorSection != null && !authorSection.isFollowing) {
                followButton.visibility = View.VISIBLE
                followButton.from = "package_author"
                followButton.setSection(authorSection)
                followButton.setFeedId(section.remoteId)
            } else {
                followButton.visibility = View.GONE
            }
        }

        // Hide the timestamp
        timestamp.visibility = View.GONE

        var description = packageHeader.description
        when {
            section.hasMatchingItem() -> {
                // The disclaimer views are shown when the description is null or lacks the
                // disclaimer text. They are hidden when the description already contains that
                // text, so it does not appear twice.
                if (description?.contains(disclaimerTextView.text) != true) {
                    disclaimerTextView.visibility = View.VISIBLE
                    disclaimerDivider.visibility = View.VISIBLE

                    // Cuts the description at the first occurrence of the disclaimer text and
                    // trims it, so "Intro. NOTE" with disclaimer "NOTE" becomes "Intro.". An index
                    // of -1 keeps the description whole, and a null description stays null.
                    description = description?.indexOf(disclaimerTextView.text.toString())?.let {
                        if (it >= 0) {
                            description?.substring(0, it)?.trim()
                        } else {
                            description
                        }
                    }
                } else {
                    disclaimerTextView.visibility = View.GONE
                    disclaimerDivider.visibility = View.GONE
                }
            }
            else -> {
                disclaimerTextView.visibility = View.GONE
                disclaimerDivider.visibility = View.GONE
            }
        }

        val subtitleText = if (description == null) {
            null
        } else {
            // Links in the description are coloured hot pink. Tapped section links open a
            // subsection with no origin tag.
            FeedTextUtils.linkifyText(description, null, getColorCompat(context, R.color.hotPink), onSectionLinkClick = {
                actionHandler.openSubsection(it)
            })
        }

        setTextOrHide(subtitle, subtitleText)

        // The brackets are visible exactly when hideCorners is true, that is when the package
        // shows no footer. They are gone when a footer is shown.
        val hideCorners = !packageHeader.isShowFooter
        cornerBracketTopLeft.visibility = if (hideCorners) View.VISIBLE else View.GONE
        cornerBracketBottomRight.visibility = if (hideCorners) View.VISIBLE else View.GONE
    }
}
