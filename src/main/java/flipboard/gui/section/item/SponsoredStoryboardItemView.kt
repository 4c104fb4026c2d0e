/*
 * Renders one sponsored storyboard feed item. Construction inflates the layout and looks up each
 * child view once, and bind() fills those views from the item's referenced content, or from the
 * item itself. setupTileImage chooses the background and text colours, and the brand header and
 * its sponsor logo are configured after it. bind() sets the author row and sponsor header click
 * handlers again on each call, so binding a reused view replaces the old handlers. After binding,
 * a visibility change logs an ad impression when the wrapper item carries an ad.
 */
package flipboard.gui.section.item

import actions.SectionLinkResolver
import actions.getActivity
import ads.AdImpressionTarget
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.getThemeValue
import app.common.isDarkTheme
import app.common.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.AdManager3
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.FlipboardNavigator
import app.resources.R.attr as ColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes

/**
 * Feed item view for a sponsored storyboard; bind() must run before onVisibilityChanged(), getItem()
 * or any sponsor click, since item and contentItem are lateinit.
 */
class SponsoredStoryboardItemView(
    context: Context
) : ConstraintLayout(context), ItemView, AdImpressionTarget {
    /**
     * The feed entry exactly as passed to bind; onVisibilityChanged and loadSponsorLogo read it
     * rather than contentItem.
     */
    private lateinit var item: FeedItem
    /**
     * Either item.refersTo or, when that is null, item itself; most display fields are read from
     * here.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Inflating with this as the root attaches the layout to this view and returns this view, so
     * lookups on storyboardItemLayout search the same tree as findViewById.
     */
    private val storyboardItemLayout = LayoutInflater.from(context).inflate(LayoutRes.sponsored_storyboard_item, this)
    /**
     * Property initializers run in declaration order, so these lookups must stay below the inflate
     * call or they would find no children.
     */
    private val storyboardImage: FLMediaView = findViewById(IdRes.storyboard_item_image)
    private val titleView: TextView = findViewById(IdRes.storyboard_item_title)
    private val descriptionView: TextView = findViewById(IdRes.storyboard_item_description)
    private val sponsoredHeader: View = storyboardItemLayout.findViewById(IdRes.sponsored_storyboard_header)
    private val brandNameView: TextView = sponsoredHeader.findViewById(IdRes.sponsored_gateway_header_brand_name)
    private val headerImageView: ImageView = sponsoredHeader.findViewById(IdRes.sponsored_gateway_header_image)
    private val presentedByView: TextView = sponsoredHeader.findViewById(IdRes.sponsored_gateway_header_presented_by)
    private val openSponsorView: View = sponsoredHeader.findViewById(IdRes.sponsored_gateway_open_sponsor_view)
    private val headerDetailContainer: View = storyboardItemLayout.findViewById(IdRes.storyboard_item_header_detail_container)
    private val contentTypeView: TextView = headerDetailContainer.findViewById(IdRes.franchise_carousel_item_type)
    private val publisherDetailContainer: View = storyboardItemLayout.findViewById(IdRes.storyboard_item_publisher_detail_container)
    private val authorAvatarView: FLMediaView = publisherDetailContainer.findViewById(IdRes.storyboard_item_publisher_avatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(IdRes.storyboard_item_curated_by)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(IdRes.storyboard_item_curator_name)
    private val contentBackgroundView: View = findViewById(IdRes.storyboard_item_content_background)
    private val actionBar: ItemActionBar = findViewById(IdRes.storyboard_item_action_bar)

    companion object {
        // Converts the author link into navigation parameters and navigates from this view's
        // context; v only matches the click-listener call shape.
        private fun SponsoredStoryboardItemView.openAuthorSection(authorSectionLink: ValidSectionLink, @Suppress("UNUSED_PARAMETER") v: View) {
            val tabParam = SectionNavigator.fromSectionLink(authorSectionLink)
            tabParam.navigate(context, "sectionLink")
        }
        private fun SponsoredStoryboardItemView.openSponsorLink(@Suppress("UNUSED_PARAMETER") v: View) {
            // This is reached only through the header listener, which bind sets only when
            // sponsorUrl is non-blank. A true flag opens an external ACTION_VIEW intent, and only
            // if some activity resolves it; otherwise the URL opens in-app.
            if (contentItem.sponsoredUrlClickout) {
                val sponsorIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
                if (sponsorIntent.resolveActivity(context.packageManager) != null) {
                    getActivity().startActivity(sponsorIntent)
                }
            } else {
                FlipboardNavigator.openUrlFragment(context, null, contentItem.sponsorUrl, "layout")
            }
        }
    }

    // The dark logo is used on a tinted background or in the dark theme.
    private fun loadSponsorLogo() {
        // This reads the wrapper item's section and the raw hint, so prefersNeutralBackgroundColor
        // does not affect which logo is chosen. For example, no hint in the light theme picks the
        // light-mode URL, and any hint picks the dark-mode URL.
        val darkBackground = item.section?.tileImage?.backgroundColorHint
        var url: String? = if (darkBackground == null && !isDarkTheme(context)) {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        } else {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        }
        // Visibility is set on both paths because a reused view may have hidden or shown the logo
        // for an earlier item.
        if (url != null) {
            headerImageView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .loadUrl(url)
                .fit()
                .intoImageView(headerImageView)
        } else {
            headerImageView.visibility = View.GONE
        }
    }

    /**
     * With no author image the avatar is hidden; otherwise it loads cropped to a circle, with a
     * placeholder until the image arrives.
     */
    private fun SponsoredStoryboardItemView.setupAuthorAvatar(item: FeedItem) {
        val authorAvatar = item.authorImage
        if (authorAvatar == null) {
            authorAvatarView.visibility = View.GONE
        } else {
            authorAvatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .circle()
                .placeholder(DrawableRes.avatar_placeholder)
                .loadImage(authorAvatar)
                .into(authorAvatarView)
        }
    }

    private fun SponsoredStoryboardItemView.setupAuthorDetailClickListener(authorLink: ValidSectionLink) {
        // Each bind replaces the previous listener, so a reused view opens the current item's
        // author.
        publisherDetailContainer.setOnClickListener {  openAuthorSection(authorLink, it) }
    }

    private fun SponsoredStoryboardItemView.setupAuthorName(item: FeedItem) {
        // Resource 0 clears a slot, so a reused view drops a stale verified icon when verifiedType
        // is null.
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, if (item.verifiedType != null) DrawableRes.ic_verified else 0, 0
        )
        curatorNameView.setTextOrHide(item.authorDisplayName)
    }

    private fun SponsoredStoryboardItemView.setupTileImage(item: FeedItem) {
        val tileImage = item.section?.tileImage
        // The image is shown when a tile image exists and hidden otherwise.
        if (tileImage != null) {
            storyboardImage.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .loadImage(tileImage)
                .into(storyboardImage)
        } else {
            storyboardImage.visibility = View.GONE
        }
        // For example, a tile hint with no neutral preference becomes the background colour and
        // inverts the action bar. A neutral preference discards the hint, so the theme colours
        // apply.
        var backgroundColor = tileImage?.backgroundColorHint?.toInt()
        if (item.itemRenderHints?.prefersNeutralBackgroundColor == true) {
            backgroundColor = null
        }
        actionBar.inverted = backgroundColor != null
        // Text and button tints are themed only on the neutral path; a tinted background leaves
        // them unchanged.
        if (backgroundColor == null) {
            val textColor = getThemeValue(context, ColorRes.white_or_obsidian)
            curatedByView.setTextColor(textColor)
            presentedByView.setTextColor(textColor)
            curatorNameView.setTextColor(textColor)
            descriptionView.setTextColor(textColor)
            brandNameView.setTextColor(textColor)
            openSponsorView.backgroundTintList = ColorStateList.valueOf(getThemeValue(context, ColorRes.black_or_snow_75))
        }
        // Both the content area and the sponsor header share one colour, falling back to the
        // theme's surface value.
        contentBackgroundView.setBackgroundColor(backgroundColor ?: getThemeValue(context, ColorRes.snow_or_obsidian))
        sponsoredHeader.setBackgroundColor(backgroundColor ?: getThemeValue(context, ColorRes.snow_or_obsidian))
    }

    override fun setActionClickListener(actionId: Int, listener: OnClickListener) {
        // Ids without a matching view are ignored, so the listener is dropped silently.
        findItemView(actionId)?.setOnClickListener(listener)
    }

    fun findItemView(actionId: Int): View? {
        // Only action id 0 maps to a view, the flip button and only while visible; every other id
        // yields null.
        return if (actionId == 0) actionBar.getFlipButtonIfVisible(actionId) else null
    }

    override fun setTopMargin(topMargin: Int): Boolean {
        (storyboardImage.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
        return true
    }

    override fun onVisibilityChanged(seen: Boolean): Boolean {
        // An impression is logged only when the item becomes seen and its ad holder has an ad; the
        // return value is just seen.
        val ad = item.adHolder?.ad
        if (seen && ad != null) {
            AdManager3.logImpression(item.impressionValue, AdManager3.AdEvent2.IMPRESSION, ad.impression_tracking_urls, false, ad, this)
        }
        return seen
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun bind(
        navFrom: Section?,
        section: Section?,
        item: FeedItem?
    ) {
        // A null section or item returns before any view is touched, leaving the previous
        // binding's content in place.
        if (section == null) {
            return
        }
        if (item == null) {
            return
        }
        this.item = item
        this.contentItem = item.refersTo ?: item
        // For example, a sponsored storyboard not backed by a brand gets the sponsored label,
        // while a brand-sponsored one gets the story label and the brand header below.
        val sponsored = contentItem.isSponsoredStoryboard && contentItem.isSponsoredByBrand.not()
        val authorLink: ValidSectionLink = SectionLinkResolver.retrieveAuthorSectionLink(contentItem)

        setupTileImage(contentItem)
        titleView.text = contentItem.title

        // Any non-blank caption hides the description entirely, even when a description exists.
        if (contentItem.captionText.isNullOrBlank()) {
            descriptionView.setTextOrHide(contentItem.description)
        } else {
            descriptionView.visibility = View.GONE
        }

        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem)
        contentTypeView.setTextOrHide(if (sponsored) context.getText(StringRes.sponsored_section) else context.getText(StringRes.story_time))
        setupAuthorDetailClickListener(authorLink)
        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.visibility = View.VISIBLE
            brandNameView.setTextOrHide(contentItem.sponsoredBy)
            presentedByView.setTextOrHide(context.getText(StringRes.sponsored_by_prefix))
            loadSponsorLogo()
            // The listener is cleared when there is no URL, so a reused view cannot open an
            // earlier sponsor's link.
            if (contentItem.sponsorUrl.isNullOrBlank().not()) {
                openSponsorView.visibility = View.VISIBLE
                sponsoredHeader.setOnClickListener { openSponsorLink(it) }
            } else {
                openSponsorView.visibility = View.GONE
                sponsoredHeader.setOnClickListener(null)
            }
        } else {
            // Hidden for non-brand items; the brand branch shows it again after reuse.
            sponsoredHeader.visibility = View.GONE
        }
    }

    override fun getView(): SponsoredStoryboardItemView {
        return this
    }

    /**
     * Always false for this view.
     */
    fun isStoryboardCompact(): Boolean {
        return false
    }
}
