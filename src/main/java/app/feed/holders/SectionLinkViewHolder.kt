/*
 * Binds a franchise gateway item, whose gatewayItem is a SectionLinkItem, into an inflated section
 * tile. It loads the tile image and routes tile clicks to the action handler. The item's feed type
 * then sets the image aspect ratio and decides which header, label, title, description and author
 * views get content or are hidden. bindItem first resets the views that some branches hide, then
 * lets one `when` branch set each view for that feed type, so the result does not depend on the
 * holder's previous binding.
 */
package app.feed.holders

import actions.FeedTextUtils
import actions.SectionActionHandler
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.StringUtils
import app.common.setTextOrHide
import app.resources.R
import flipboard.gui.FLMediaView
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A [PackageViewHolder] that represents a [SectionLinkItem]
 */
class SectionLinkViewHolder internal constructor(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_section_tile, parent, false)) {

    /**
     * All views are looked up once, when the holder is constructed, and are reused on every bind.
     */
    private val tileImage: FLMediaView = itemView.findViewById(R.id.tile_image)
    private val typeIndicator: ImageView = itemView.findViewById(R.id.type_indicator)
    private val header: TextView = itemView.findViewById(R.id.header)
    private val typeLabel: TextView = itemView.findViewById(R.id.profile_label)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val description: TextView = itemView.findViewById(R.id.description)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.author_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.author_byline)

    /**
     * A non-null image is loaded circle-cropped and shown. A null image sets the avatar GONE, so
     * the author row can show a byline without an avatar.
     */
    private fun loadAuthorAvatar(image: ValidImage?, context: Context) {
        if (image != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .circleCrop()
                .load(image)
                .into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * "topic" and "profile" get a square 1:1 tile, and every other non-null type gets 4:5. For
     * null the ratio is left unchanged, so it stays as the last bind set it.
     */
    private fun applyAspectRatio(s: String?) {
        s?.let {
            if (it == "topic" || it == "profile") {
                (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            } else {
                (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
            }
        }
    }

    /**
     * packageItem must be a FranchiseGatewayItem, or the cast below throws ClassCastException.
     */
    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        val franchiseItem = packageItem as FranchiseGatewayItem
        val item = franchiseItem.gatewayItem
        // Any other kind of gatewayItem binds nothing and leaves the views as they were.
        if (item is SectionLinkItem) {
            val context = itemView.context
            ImageLoader.newBuilder(context)
                .load(item.image)
                .into(tileImage)

            // The handler receives the item, the whole item view and the fixed string "layout".
            tileImage.setOnClickListener { actionHandler.onItemClick(item, itemView, "layout") }
            setTextOrHide(header, franchiseItem.franchiseTitle)
            val itemDescription = item.legacyItem.description
            val sectionLinkItem : SectionLinkItem<*> = item
            val authorImage : ValidImage? = sectionLinkItem.authorImage
            val feedType : String? = sectionLinkItem.feedType

            applyAspectRatio(feedType)

            // Each branch hides the views its layout does not use. Views that a branch may hide
            // are set back to VISIBLE first, so a recycled holder starts from a full layout.
            typeIndicator.visibility = View.VISIBLE
            authorContainer.visibility = View.VISIBLE
            // The topic branch sets the title text directly, so the null branch's GONE is undone here.
            title.visibility = View.VISIBLE
            // Example: "bundle" with a null authorDisplayName sets the title, the "collection"
            // label and the description, loads the avatar, and then hides the whole author row.
            when (feedType) {

                "profile" -> {
                    typeIndicator.visibility = View.GONE
                    description.visibility = View.GONE
                    setTextOrHide(title, sectionLinkItem.title)
                    setTextOrHide(typeLabel, context.getText(R.string.item_tile_profile))
                    loadAuthorAvatar(authorImage, context)
                    // Profiles show the legacy description as the byline instead of in the
                    // description view, which this branch hides.
                    setTextOrHide(authorByline, item.legacyItem.description)
                }

                "topic" -> {
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    description.visibility = View.GONE
                    // The title is assigned directly with a small hashtag prepended, unlike the
                    // other branches, which use setTextOrHide.
                    title.text = FeedTextUtils.prependSmallHashtag(sectionLinkItem.title)
                    setTextOrHide(typeLabel, context.getString(R.string.feed_toolbar_topic))
                }

                "bundle" -> {
                    setTextOrHide(title, sectionLinkItem.title)
                    setTextOrHide(typeLabel, context.getText(R.string.collection))
                    setTextOrHide(description, itemDescription)
                    loadAuthorAvatar(authorImage, context)
                    // The byline is the author_by format string filled with the display name. This
                    // matches the magazine branch, which differs only in its label text.
                    if (sectionLinkItem.authorDisplayName != null) {
                        val authorName = itemView.context.getString(R.string.author_by)
                        setTextOrHide(authorByline, StringUtils.format(authorName, sectionLinkItem.authorDisplayName))
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }

                "magazine" -> {
                    setTextOrHide(title, sectionLinkItem.title)
                    setTextOrHide(typeLabel, context.getString(R.string.item_tile_magazine))
                    setTextOrHide(description, itemDescription)
                    loadAuthorAvatar(authorImage, context)
                    if (sectionLinkItem.authorDisplayName != null) {
                        val authorName = itemView.context.getString(R.string.author_by)
                        setTextOrHide(authorByline, StringUtils.format(authorName, sectionLinkItem.authorDisplayName))
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }

                // Without a feed type nothing more is bound, and text views are hidden
                null -> {
                    authorContainer.visibility = View.GONE
                    typeLabel.visibility = View.GONE
                    title.visibility = View.GONE
                    description.visibility = View.GONE
                }

                else -> {
                    // Any unrecognised feed type keeps only the header, title and description, and
                    // drops the indicator, label and author row.
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    typeLabel.visibility = View.GONE
                    setTextOrHide(title, sectionLinkItem.title)
                    setTextOrHide(description, itemDescription)
                }
            }
        }
    }

}
