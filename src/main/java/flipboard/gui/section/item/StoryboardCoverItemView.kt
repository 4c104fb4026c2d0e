/*
 * Renders a storyboard cover card from an inflated layout: the section tile image, the item title,
 * the author's name with a verified badge, a fixed item-type label and an overflow button. bind
 * fills these views from a FeedItem and wires three click handlers: the publisher name and the
 * curated-by text both navigate to the author's section link, and the overflow button opens the
 * feed item menu for the bound section. Views are looked up once at construction, after init
 * inflates the layout, and the item is kept for getItem.
 */
package flipboard.gui.section.item

import actions.SectionLinkResolver
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.setTextOrHide
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedItemMenu
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.util.ImageLoader

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), ItemView {
    override fun getView(): StoryboardCoverItemView {
        return this
    }

    fun isCarouselActive() = false

    /**
     * Must stay above the findViewById properties: Kotlin runs initializers in declaration order,
     * so the lookups below need the layout already inflated.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.storyboard_cover_item, this)
    }

    /** layout */
    private val coverImage: FLMediaView = findViewById(IdRes.storyboard_cover_item_image)
    private val titleView: TextView = findViewById(IdRes.storyboard_cover_item_title)
    private val curatedByView: TextView = findViewById(IdRes.storyboard_cover_curated_by_text)
    private val publisherView: TextView = findViewById(IdRes.storyboard_cover_publisher_name)
    private val overflowView: View = findViewById(IdRes.storyboard_item_action_bar_overflow)
    private val headerDetailContainer: View = findViewById(IdRes.storyboard_header_detail_container)
    /**
     * Looked up inside headerDetailContainer rather than across the whole view.
     */
    private val franchiseTypeView: TextView = headerDetailContainer.findViewById(IdRes.franchise_carousel_item_type)

    /**
     * Set only by bind; getItem throws if it is called before a bind that got a non-null section
     * and item.
     */
    private lateinit var feedItem: FeedItem

    private fun onAuthorLinkClick(authorSectionLink: ValidSectionLink, storyboardView: StoryboardCoverItemView, view: View) {
        // Open the author's section.
        SectionNavigator.fromSectionLink(authorSectionLink).navigate(storyboardView.context, "sectionLink")
    }

    private fun onCuratedByClick(authorSectionLink: ValidSectionLink, storyboardView: StoryboardCoverItemView, view: View) {
        // Handle click on "curated by" text link.
        SectionNavigator.fromSectionLink(authorSectionLink).navigate(storyboardView.context, "sectionLink")
    }

    /**
     * Casts the context to FlipboardActivity, so this view must be created with such an activity
     * as its context; the menu shows flip, share and save options.
     */
    private fun onOverflowClick(storyboardView: StoryboardCoverItemView, item: FeedItem, section: Section, view: View) {
        // Handle click on overflow menu.
        FeedItemMenu.showOverflowMenuWithDefaults(storyboardView.context as FlipboardActivity, storyboardView.getView(), item, section,
                showFlipOption = true, showShareOption = true, showSaveOption = true)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Returns without changes when section or item is null, leaving any earlier binding in place.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) return
        if (item == null) return

        feedItem = item

        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            coverImage.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .load(tileImage)
                    .into(coverImage)
        } else {
            // The image is hidden here and made visible again when a later item has a tile image.
            coverImage.visibility = View.GONE
        }

        titleView.text = item.title

        // The same author link is captured by both the publisher and curated-by listeners, so both
        // open the same section.
        val authorSectionLink = SectionLinkResolver.getAuthorSectionLink(item)
        // A verified item gets the badge as an end drawable; 0 means no drawable, so rebinding an
        // unverified item removes an earlier badge.
        val verifiedImageResId = if (item.verifiedType != null) DrawableRes.ic_verified else 0
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedImageResId, 0)
        publisherView.setTextOrHide(item.authorDisplayName)

        franchiseTypeView.setTextOrHide(context.getText(StringRes.storyboard_item_type))

        publisherView.setOnClickListener({ view -> onAuthorLinkClick(authorSectionLink, this, view) })
        curatedByView.setOnClickListener({ view -> onCuratedByClick(authorSectionLink, this, view) })
        overflowView.setOnClickListener({ view -> onOverflowClick(this, item, section, view) })
    }

    override fun setActionClickListener(actionId: Int, onClickListener: OnClickListener) {
        // Does nothing.
    }

    override fun isOptionEnabled(optionId: Int): Boolean {
        // Does nothing.
        return false
    }
}
