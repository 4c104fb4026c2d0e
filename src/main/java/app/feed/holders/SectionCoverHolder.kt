/*
 * Draws a section's cover card: one large main story and two small stories, taken in that order
 * from the first three sorted items of a HomeCarouselItem. The constructor settles everything that
 * depends only on the section, such as the logo and the section-actions button, and wires every
 * click to the SectionActionHandler. bindItem fills in the stories and stores them for those click
 * handlers to read later. bindMainDetail is shared by the main card and the small cards; it
 * switches each card between its storyboard look and its paywall indicator. While attached, the
 * holder also listens for user-comm events and can anchor a personalize tip on the section-actions
 * button.
 */
package app.feed.holders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import actions.SectionActionHandler
import actions.UserCommsPresenter
import actions.bindTo
import app.common.ViewUtils
import app.common.getThemeValue
import app.common.setTextOrHide
import app.resources.R
import observers.ObserverAdapter
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionCoverHolder(
        parent: ViewGroup,
        headerSection: Section?,
        section: Section,
        private val actionHandler: SectionActionHandler)
    : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section_cover_item, parent, false)) {
    /**
     * Shown only when the effective section (header section if given, else section) is cover
     * stories.
     */
    private val logoView = itemView.findViewById<View>(R.id.coverstories_logo)

    /**
     * Its visibility and icon are decided once in init, from the section, not from the bound
     * items.
     */
    private val sectionActionsView: ImageView = itemView.findViewById<ImageView>(R.id.section_header_share_follow)

    private val mainItemView: View = itemView.findViewById<View>(R.id.main_story)
    private val mainImageView: FLMediaView = itemView.findViewById<FLMediaView>(R.id.main_story_image)
    private val mainVideoIconView: View = itemView.findViewById<View>(R.id.main_story_video_icon)
    private val mainPlaybackDurationView: TextView = itemView.findViewById<TextView>(R.id.main_story_playback_duration)
    private val mainTitleView: TextView = itemView.findViewById<TextView>(R.id.main_story_title)
    private val mainPublisherAvatarView: FLMediaView = itemView.findViewById<FLMediaView>(R.id.main_story_publisher_avatar)
    private val mainPublisherNameView: TextView = itemView.findViewById<TextView>(R.id.main_story_publisher_name)
    private val mainOverflowView: View = itemView.findViewById<View>(R.id.item_overflow)
    private val paywallIndicatorView: PaywallIndicatorView = itemView.findViewById<PaywallIndicatorView>(R.id.main_paywall_indicator)
    private val detailContainerView: View = itemView.findViewById<View>(R.id.main_storyboard)
    private val mainItemTypeView = detailContainerView.findViewById<TextView>(R.id.item_type)
    private val curatedByView: View = itemView.findViewById<View>(R.id.main_story_curated_by)
    private val leftItemHolder = SmallItemHolder(itemView.findViewById<View>(R.id.small_story_left))
    private val rightItemHolder = SmallItemHolder(itemView.findViewById<View>(R.id.small_story_right))

    /**
     * Set by bindItem. The main-card click, avatar and overflow handlers read it, so they throw if
     * tapped before the first bind.
     */
    private lateinit var mainItem: FeedItemSummary

    init {
        // headerSection takes precedence; the section parameter is only used when headerSection is
        // null.
        val mainSection = headerSection ?: section
        logoView.visibility = if (mainSection.isCoverStories) View.VISIBLE else View.GONE

        // The button is hidden only when all three fail: the section is not personalized, not a
        // dynamic feed, and not followed. Any one of them being true shows it.
        if (!mainSection.isPersonalized && !mainSection.meta.dynamicFeed && !FlipboardManager.instance.user.isFollowing(mainSection)) {
            sectionActionsView.visibility = View.GONE
        } else {
            sectionActionsView.visibility = View.VISIBLE
            // Share icon for a section that is neither cover stories nor a topic, and is either
            // not a board or a board with no root. Example: a followed plain board with a root
            // goes to the else branch and gets the spinner icon and background.
            if (!mainSection.isCoverStories && !mainSection.isTopic && (!mainSection.isBoard || mainSection.isBoardWithNoRoot)) {
                sectionActionsView.setImageResource(R.drawable.actions_share)
            } else {
                sectionActionsView.setImageResource(R.drawable.spinner_section_actions)
                sectionActionsView.setBackgroundResource(R.drawable.section_actions_bg)
            }
            // The click listener is attached only in the visible branch; a hidden button gets
            // none.
            sectionActionsView.setOnClickListener { onSectionActionsClick(this@SectionCoverHolder, it) }
        }

        mainItemView.setOnClickListener { onItemClick(this@SectionCoverHolder, it) }
        mainPublisherAvatarView.setOnClickListener { onLinkClick(this@SectionCoverHolder, it) }
        mainOverflowView.setOnClickListener { onOverflowClick(this@SectionCoverHolder, it) }
        paywallIndicatorView.setOverlay(true)

        // Subscribed on every attach and tied to itemView, so only a holder on screen reacts to
        // tip events, and a detached or dropped holder is no longer held by the event bus.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                UserCommsPresenter.userCommEvents.events().doOnNext { action -> onTipShown(parent, this@SectionCoverHolder, mainSection, action) }.bindTo(itemView).subscribe(ObserverAdapter())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    private fun onSectionActionsClick(holder: SectionCoverHolder, v: View) {
        // The "home_carousel" string is passed through unchanged to the section menu.
        holder.actionHandler.showSectionMenu(v, "home_carousel")
    }

    private fun onItemClick(holder: SectionCoverHolder, v: View) {
        // Passes the whole card's itemView, not the tapped child, along with the "layout" string.
        holder.actionHandler.onItemClick(holder.mainItem.item, holder.itemView, "layout")
    }

    private fun onLinkClick(holder: SectionCoverHolder, v: View) {
        // A null author link makes avatar taps do nothing.
        val link = holder.mainItem.authorSectionLink
        if (link != null) {
            holder.actionHandler.openSubsection(link)
        }
    }

    private fun onOverflowClick(holder: SectionCoverHolder, v: View) {
        holder.actionHandler.showOverflowMenu(holder.mainItem.item.legacyItem, v, holder.itemView, true, true, true)
    }

    private fun onTipShown(parent: ViewGroup, holder: SectionCoverHolder, section: Section, action: String) {
        // Every other action string is ignored.
        if (action == "topic_added_personalize_tip") {
            // The `as` cast throws if the parent's context does not unwrap to a FlipboardActivity.
            val activity = ViewUtils.unwrapContext(parent.context) as FlipboardActivity
            UserCommsPresenter.showPersonalizeTip(activity, holder.sectionActionsView)
        }
    }

    public override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // This smart-casts packageItem for the rest of the method; any other FeedPackageItem
        // throws ClassCastException. The item needs at least three sortedItems, each a
        // FeedItemSummary: index 0 is the main story, 1 the left one, 2 the right one.
        packageItem as HomeCarouselItem
        mainItem = packageItem.sortedItems.get(0) as FeedItemSummary
        val leftItem = packageItem.sortedItems.get(1) as FeedItemSummary
        val rightItem = packageItem.sortedItems.get(2) as FeedItemSummary
        val context = itemView.context

        // Main Image
        ImageLoader.newBuilder(context)
                .load(mainItem.image)
                .into(mainImageView)

        mainVideoIconView.visibility = if (mainItem.video) View.VISIBLE else View.GONE
        setTextOrHide(mainPlaybackDurationView, mainItem.durationText)
        setTextOrHide(mainTitleView, mainItem.titleText)
        // Main Author
        val mainAuthorImage = if (mainItem.storyboard) mainItem.authorImage else mainItem.authorSectionLink?.image
        if (mainAuthorImage != null) {
            mainPublisherAvatarView.setVisibility(View.VISIBLE)
            ImageLoader.newBuilder(context)
                    .load(mainAuthorImage)
                    .placeholder(R.drawable.placeholder_avatar_post)
                    .circleCrop()
                    .into(mainPublisherAvatarView)
        } else {
            mainPublisherAvatarView.visibility = View.GONE
        }
        mainPublisherNameView.setText(mainItem.authorName)
        // A resource id of 0 means no drawable in setCompoundDrawablesRelativeWithIntrinsicBounds.
        // Example: highQuality true and verifiedType null puts the logo at the start and nothing
        // at the end. Start and end follow the layout direction.
        val mainStartDrawable = if (mainItem.highQuality) R.drawable.source_flipboard_logo else 0
        val mainEndDrawable = if (mainItem.item.legacyItem.verifiedType != null) R.drawable.source_verified_flipboard_logo else 0
        mainPublisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(mainStartDrawable, 0, mainEndDrawable, 0)

        // Small Items
        leftItemHolder.bind(leftItem)
        rightItemHolder.bind(rightItem)

        // The main card passes null as the image view, so the storyboard branch loads no second
        // image for it; its image is already loaded above.
        bindMainDetail(mainItem, detailContainerView, curatedByView, null, mainItemTypeView, paywallIndicatorView)
    }

    /**
     * Every view it touches, except the type text, gets its visibility set in both branches. That
     * way a recycled card that last showed a storyboard is fully reset when it gets a regular
     * item, and the reverse also holds. Storyboard items show the detail container, type label and
     * curated-by line, and hide the paywall badge. Other items hide all three and show the badge
     * only when the item has a paywall.
     */
    fun bindMainDetail(item: FeedItemSummary, detailView: View, curatedByView: View, maybeImageView: FLMediaView?, indicatorTextView: TextView, paywallIndicatorView: View) {
        val context = detailView.context
        if (item.storyboard) {
            detailView.visibility = View.VISIBLE
            paywallIndicatorView.visibility = View.GONE
            indicatorTextView.text = context.getText(R.string.storyboard_cover_item_type)
            curatedByView.visibility = View.VISIBLE
            if (maybeImageView != null) {
                maybeImageView.visibility = View.VISIBLE
                ImageLoader.newBuilder(context)
                        .load(item.image)
                        .into(maybeImageView)
            }
        } else {
            if (maybeImageView != null) {
                maybeImageView.visibility = View.GONE
            }
            paywallIndicatorView.visibility = if (item.item.hasPaywall) View.VISIBLE else View.GONE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }

    /**
     * An inner class so its click handlers can reach the outer actionHandler. Its constructor's
     * itemView is the small card's own root and shadows the outer holder's itemView inside this
     * class.
     */
    private inner class SmallItemHolder(private val itemView: View) {
        private val imageView: FLMediaView = itemView.findViewById<FLMediaView>(R.id.small_story_image)
        private val videoIconView: View = itemView.findViewById<View>(R.id.small_story_video_icon)
        private val playbackDurationView: TextView = itemView.findViewById<TextView>(R.id.small_story_playback_duration)
        private val titleView: TextView = itemView.findViewById<TextView>(R.id.small_story_title)
        private val publisherNameView: TextView = itemView.findViewById<TextView>(R.id.small_story_publisher_name)
        private val overflowView: View = itemView.findViewById<View>(R.id.small_overflow)
        private val curatedByView: View = itemView.findViewById<View>(R.id.small_story_curated_by)
        private val paywallIndicatorView: PaywallIndicatorView = itemView.findViewById<PaywallIndicatorView>(R.id.small_paywall_indicator)
        private val detailView: View = itemView.findViewById<View>(R.id.small_storyboard)
        private val itemTypeView = detailView.findViewById<TextView>(R.id.item_type)
        /**
         * Handed to bindMainDetail; it is shown and loaded only for storyboard items.
         */
        private val storyboardImageView: FLMediaView = itemView.findViewById<FLMediaView>(R.id.small_main_story_image)
        private lateinit var item: FeedItemSummary

        init {
            // Unlike the main card, the click passes the small card's own view, not the whole
            // cover.
            itemView.setOnClickListener { onItemClick(this@SectionCoverHolder, this, it) }
            overflowView.setOnClickListener { onOverflowClick(this@SectionCoverHolder, this, it) }
            paywallIndicatorView.useSmallVariant = true
        }

        private fun onItemClick(holder: SectionCoverHolder, cardHolder: SectionCoverHolder.SmallItemHolder, v: View) {
            // Reads the item stored by the last bind(), so a tap before the first bind throws.
            holder.actionHandler.onItemClick(cardHolder.item.item, v, "layout")
        }

        private fun onOverflowClick(holder: SectionCoverHolder, cardHolder: SectionCoverHolder.SmallItemHolder, v: View) {
            holder.actionHandler.showOverflowMenu(cardHolder.item.item.legacyItem, v, cardHolder.itemView, true, true, true)
        }

        fun bind(item: FeedItemSummary) {
            // Stored first so the click and overflow handlers act on this item.
            this.item = item

            val context = itemView.context

            // Image and Video Icon

            titleView.setText(item.titleText)

            // The regular image shows only for a non-storyboard item that has an image, with a
            // 3-line title. Otherwise the title may use 6 lines. Example: a storyboard item with
            // an image takes the else branch; its picture is then shown through
            // storyboardImageView by bindMainDetail.
            if (item.image != null && !item.storyboard) {
                imageView.visibility = View.VISIBLE
                videoIconView.visibility = if (item.video) View.VISIBLE else View.GONE
                setTextOrHide(playbackDurationView, item.durationText)
                titleView.setMaxLines(3)
                ImageLoader.newBuilder(context)
                        .load(item.image)
                        .into(imageView)
            } else {
                imageView.setVisibility(View.GONE)
                videoIconView.setVisibility(View.GONE)
                playbackDurationView.setVisibility(View.GONE)
                titleView.setMaxLines(6)
            }

            // Each color is set after its text appearance so the explicit color wins over any
            // color the style sets. Both branches set both views, so a recycled card never keeps
            // the previous item's styling.
            if (item.storyboard) {
                // White Title and Author
                TextViewCompat.setTextAppearance(titleView, R.style.CarouselStoryboardTitle)
                titleView.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherNameView, R.style.CarouselStoryboardPublisher)
                publisherNameView.setTextColor(Color.WHITE)
            } else {
                // Theme-colored Title and Author
                TextViewCompat.setTextAppearance(titleView, R.style.CarouselItemTitle)
                // In the non-storyboard case, the title and publisher color come from the theme's
                // primaryTextColor attribute instead of a fixed white.
                titleView.setTextColor(getThemeValue(context, R.attr.primaryTextColor))
                TextViewCompat.setTextAppearance(publisherNameView, R.style.CarouselItemPublisher)
                publisherNameView.setTextColor(getThemeValue(context, R.attr.primaryTextColor))
            }
            publisherNameView.setText(item.authorName)
            val startDrawable = if (item.highQuality) R.drawable.source_flipboard_logo else 0
            val endDrawable = if (item.item.legacyItem.verifiedType != null) R.drawable.source_verified_flipboard_logo else 0
            publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, 0, endDrawable, 0)
            // Calls the outer holder's bindMainDetail, here with the small card's own storyboard
            // image view instead of null.
            bindMainDetail(item, detailView, curatedByView, storyboardImageView, itemTypeView, paywallIndicatorView)
        }
    }
}
