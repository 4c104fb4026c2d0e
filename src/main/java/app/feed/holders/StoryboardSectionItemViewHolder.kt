/*
 * Binds one card inside a storyboard package: its tile image and colors, title, description,
 * author row, action bar, sponsor header and attribution. bindItem accepts only
 * SectionLinkFeedItem or NativeAdStoryboardItem. It stores the underlying FeedItem and a group
 * flag in contentItem and inGroup, then runs the helper binders against contentItem. The click
 * listener set in init reads those same fields, so bindItem must run before the card can be
 * clicked. The tile's first dominant color decides the card background and whether text is white
 * or follows the theme. Sponsored items show the sponsor header and always suppress attribution.
 */
package app.feed.holders

import actions.SectionActionHandler
import actions.SectionLinkResolver
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.common.getThemeValue
import app.common.isDarkTheme
import app.common.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.R

/**
 * Shows a section item inside a storyboard package.
 */
class StoryboardSectionItemViewHolder(parent: ViewGroup, section: Section, private val actionHandler: SectionActionHandler) :
        PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.storyboard_section_item, parent, false)) {

    private val itemImage: FLMediaView = itemView.findViewById(R.id.itemImage)
    private val titleView: TextView = itemView.findViewById(R.id.metroCoverStoryTitleView)
    private val descriptionView: TextView = itemView.findViewById(R.id.metroCoverStoryDescriptionView)
    /**
     * The sponsor views below are looked up inside sponsorHeader, and the publisher views inside
     * publisherDetailContainer.
     */
    private val sponsorHeader: View = itemView.findViewById(R.id.sponsorshipHeader)
    private val sponsorBrandName: TextView = sponsorHeader.findViewById(R.id.brandName)
    private val sponsorImage: ImageView = sponsorHeader.findViewById(R.id.brandLogo2)
    private val sponsorPresentedBy: TextView = sponsorHeader.findViewById(R.id.presentedBy)
    private val sponsorOpenView: View = sponsorHeader.findViewById(R.id.openView)
    private val typeIndicatorContainer: View = itemView.findViewById(R.id.typeIndicatorContainer)
    private val contentTypeLabel: TextView = typeIndicatorContainer.findViewById(R.id.contentTypeLabel)
    private val publisherDetailContainer: View = itemView.findViewById(R.id.publisherDetailContainer)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.publisherAvatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(R.id.curatedBy)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.curatorName)
    private val contentBackground: View = itemView.findViewById(R.id.storyboardSectionItemCardView)

    private val metaBinder = FeedItemActionBarViewHolder(itemView, actionHandler, true, true)
    /**
     * The binder is tinted and uses hideWhenEmpty, so suppressed attribution removes its whole
     * container.
     */
    private val attributionBinder = ItemAttributionBinder(section, itemView, actionHandler, hideWhenEmpty = true, tinted = true)

    /**
     * Assigned in every bindItem branch that does not throw, before any helper reads it.
     */
    private lateinit var contentItem: FeedItem
    private var inGroup: Boolean = false

    init {
        itemView.setOnClickListener {
            // When toValidItem returns null, the click does nothing.
            contentItem.toValidItem(inGroup)?.let { actionHandler.onItemClick(it, itemView, "layout") }
        }
    }

    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context = itemView.context
        // The dark logo is chosen when a tile image is given or the theme is dark. With no image
        // on a light theme, the light logo is used. A null URL hides the logo view.
        val logoUrl = if (image != null || isDarkTheme(context)) {
            // the dark mode logo is used on dark themes and whenever a tile image is given
            item.sponsoredItemLogoImageUrlDarkMode?.toString()
        } else {
            item.sponsoredItemLogoImageUrlLightMode?.toString()
        }

        if (logoUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageLoader
                    .newBuilder(context)
                    .load(logoUrl)
                    .centerCropOn()
                    .into(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun bindAuthorImage(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        // Only the avatar is hidden here. The row's visibility is decided separately by
        // bindAuthorName.
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader
                    .newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.list_item_follow_img_stub_light)
                    .load(authorImage)
                    .into(publisherAvatar)
        }
    }

    private fun bindAuthorName(item: FeedItem) {
        val authorName = item.authorDisplayName
        // A blank name hides the whole publisher row, avatar included, even when an avatar image
        // exists.
        if (authorName.isNullOrBlank()) {
            publisherDetailContainer.visibility = View.GONE
        } else {
            publisherDetailContainer.visibility = View.VISIBLE
            // Resource 0 removes the verified badge a recycled view may still show.
            val drawable = if (item.verifiedType != null) R.drawable.ic_verified_light else 0
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0)
            curatorNameView.setTextOrHide(authorName)
        }
    }

    private fun bindSectionTile(item: FeedItem, context: Context) {
        // The tile comes from the item's section, not from the image bindItem resolved; that image
        // only steers the logo choice.
        val tileImage = item.section?.tileImage

        if (tileImage != null) {
            ImageLoader
                    .newBuilder(context)
                    .load(tileImage)
                    .into(itemImage)
        } else {
            // Clears the previous item's tile on a recycled view.
            itemImage.clear()
        }

        // Example: a tile with dominant colors and no neutral hint uses its first color. If
        // prefersNeutralBackgroundColor is true, bgColor is null and the theme's panel1 is used
        // instead.
        val bgColor = tileImage?.dominantColors?.firstOrNull()?.takeIf {
            // Use the tile's color hint unless the item prefers a neutral background.
            !(item.itemRenderHints?.prefersNeutralBackgroundColor ?: false)
        }

        // Text over a colored tile background is white; otherwise it uses the theme's primary text
        // color.
        val tint = if (bgColor != null) Color.WHITE else context.getThemeValue(R.attr.literal_text1)
        curatedByView.setTextColor(tint)
        sponsorPresentedBy.setTextColor(tint)
        curatorNameView.setTextColor(tint)
        descriptionView.setTextColor(tint)
        sponsorBrandName.setTextColor(tint)

        // The open button follows the same rule: white on a colored background, the theme's
        // button_3d otherwise.
        sponsorOpenView.backgroundTintList = ColorStateList.valueOf(if (bgColor !=null) Color.WHITE else context.getThemeValue(R.attr.button_3d))
        contentBackground.setBackgroundColor(bgColor ?: context.getThemeValue(R.attr.panel1))
        sponsorHeader.setBackgroundColor(bgColor ?: context.getThemeValue(R.attr.panel1))
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        val context = itemView.context
        // Both supported package types supply the content item and an image. Native ads are never
        // marked as grouped.
        val image: Image? = when (packageItem) {
            is SectionLinkFeedItem -> {
                contentItem = packageItem.sourceItem
                inGroup = packageItem.isInGroup
                packageItem.sectionImage
            }
            is NativeAdStoryboardItem -> {
                contentItem = packageItem.refersToItem
                inGroup = false
                packageItem.tileImage
            }
            else -> {
                // Any other package type is rejected with an exception.
                throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
            }
        }
        bindSectionTile(contentItem, context)

        titleView.text = contentItem.title
        // the description is only shown for items without a caption
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.setTextOrHide(contentItem.description)
        }

        bindAuthorImage(contentItem, context)
        bindAuthorName(contentItem)
        metaBinder.bindItem(contentItem)

        // The content type label always shows the articles title string, whatever the item.
        contentTypeLabel.setTextOrHide(context.getText(R.string.dynamic_page_title_articles))
        val authorLink = SectionLinkResolver.createAuthorSectionLink(contentItem)
        // The lambda captures this bind's author link, replacing the previous listener.
        publisherDetailContainer.setOnClickListener { actionHandler.openSubsection(authorLink, "sectionLink") }

        if (contentItem.isSponsoredByBrand) {
            sponsorBrandName.setTextOrHide(contentItem.sponsoredBy)
            sponsorPresentedBy.setTextOrHide(context.getText(R.string.advertisement_presented_by))

            bindSponsorLogo(image, contentItem)

            val sponsorUrl = contentItem.sponsorUrl
            // With a blank sponsor URL, the open view is hidden, the listener is removed and
            // clickability is reset, since an earlier bind may have set them.
            if (sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.GONE
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            } else {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener {
                    actionHandler.openUrl(sponsorUrl)
                }
            }
            sponsorHeader.visibility = View.VISIBLE
            // Passing hidden = true suppresses attribution for sponsored items, so only the
            // sponsor header identifies the source.
            attributionBinder.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            // Non-sponsored items run the normal attribution rules.
            attributionBinder.bind(contentItem, false)
        }
    }
}
