package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.common.setTextOrHide
import res.R

import ads.MagazineActions
import ads.SectionActions
import ads.TopicPickerSheet

import actions.SectionLinkResolver
import actions.getActivity

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedItemMenu
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader

import observers.ObserverAdapter

/**
 * Hero card for a storyboard feed item: bind fills the image, title, author row and action
 * buttons, and the click listeners it sets read the section and item captured at that bind.
 */
class StoryboardHeroItemView(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * Inflating with this view as the root attaches the layout to it, so heroItemViewLayout is
     * this same view and every findViewById below searches its children.
     */
    private val heroItemViewLayout: View = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)

    private val heroImage: FLMediaView = heroItemViewLayout.findViewById(R.id.storyboard_hero_item_image)
    private val sectionActionsButton: ImageView = heroItemViewLayout.findViewById(R.id.storyboard_hero_item_section_actions)
    /**
     * Captured once, before any bind changes it, so the vertical-icon branch can restore the
     * original background after an earlier bind switched this view to the round background.
     */
    private val defaultSectionActionsBackground = sectionActionsButton.background
    private val titleView: TextView = heroItemViewLayout.findViewById(R.id.storyboard_hero_item_title)

    private val storyboardItemHeaderDetailContainer: View = heroItemViewLayout.findViewById(R.id.storyboard_header_detail_container)
    private val itemTypeText: TextView = storyboardItemHeaderDetailContainer.findViewById(R.id.franchise_carousel_item_type)

    private val publisherDetailContainer: View = heroItemViewLayout.findViewById(R.id.storyboard_publisher_detail_container)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)

    private val overflowButton: View = heroItemViewLayout.findViewById(R.id.storyboard_item_action_bar_overflow)

    /**
     * Set only when bind gets a non-null curSection and item; calling getItem before such a bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Must be set before bind; while false the section actions button is always hidden, whatever
     * the section.
     */
    var isHomeCarouselCover = false

    fun isPositionSelectable(index: Int) = false

    fun isCollapsible() = false

    override fun getItem() = feedItem

    override fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) { }

    override fun bind(section: Section?, curSection: Section?, item: FeedItem?) {
        // On this early return every view, listener and feedItem keep what the previous bind set.
        if (curSection == null || item == null) { return }
        feedItem = item

        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            heroImage.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .load(tileImage)
                    .into(heroImage)
        } else {
            // Hidden when there is no tile image; shown again when a later item has one.
            heroImage.visibility = View.GONE
        }

        // fall back to the current section when no main section is given
        val mainSection = section ?: curSection
        // For example, a followed section on a home carousel cover shows the button, but the same
        // section with isHomeCarouselCover false, or an unfollowed section that is neither
        // personalized nor a dynamic feed, hides it.
        if (isHomeCarouselCover && (mainSection.isPersonalized || mainSection.meta.dynamicFeed || FlipboardManager.instance.user.isFollowing(mainSection))) {
            sectionActionsButton.visibility = View.VISIBLE
            // A board with no root takes the vertical icon and default background here, while
            // showSectionActionsMenu sends it to the section options menu.
            if (mainSection.isCoverStories || mainSection.isTopic || (mainSection.isBoard && !mainSection.isBoardWithNoRoot)) {
                sectionActionsButton.setImageResource(R.drawable.ic_nav_more)
                sectionActionsButton.setBackgroundResource(R.drawable.ui_button_round_background)
            } else {
                sectionActionsButton.setImageResource(R.drawable.ic_action_more_vertical)
                sectionActionsButton.background = defaultSectionActionsBackground
            }
            // Each bind replaces this listener, so a click always uses the section from the latest
            // bind that showed the button.
            sectionActionsButton.setOnClickListener { showSectionActionsMenu(mainSection, sectionActionsButton, it) }
        } else {
            sectionActionsButton.visibility = View.GONE
        }

        titleView.text = item.title

        // Resolved once per bind and captured by the publisher row listener set below.
        val link = SectionLinkResolver.getAuthorSectionLink(item)
        // A resource id of 0 means no drawable, so an unverified item also clears a badge left by
        // an earlier bind; the badge goes at the end side of the name.
        val verifiedDrawableRes = if (item.verifiedType != null) { R.drawable.search_verified_badge } else { 0 }
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawableRes, 0)
        setTextOrHide(curatorNameView, item.authorDisplayName)
        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .circleCrop()
                    .load(authorImage)
                    .into(publisherAvatar)
        } else {
            // Like the hero image, the avatar is set back to visible when a later item has an
            // author image.
            publisherAvatar.visibility = View.GONE
        }
        // The same fixed string is set for every item, so the type label does not depend on the
        // item.
        setTextOrHide(itemTypeText, context.getText(R.string.more_stories))
        publisherDetailContainer.setOnClickListener { openAuthorSection(link, this, it) }
        overflowButton.setOnClickListener { openItemOverflow(this, item, curSection, it) }
    }

    /**
     * The checks run in this order, so a dynamic feed gets the follow menu even if it is also a
     * magazine or board; a section that matches no branch gets no menu, although bind may still
     * have shown the button.
     */
    private fun showSectionActionsMenu(mainSection: Section, imageView: ImageView, view: View) {
        if (mainSection.meta.dynamicFeed) {
            ActionMenu(imageView.context, view).apply {
                // The add is started by subscribing with an ObserverAdapter, and its result is not
                // used here.
                addItemById(R.string.follow_this_section_action) { FavoritesManager.addFavorite(mainSection, "home_carousel").subscribe(ObserverAdapter()) }
            }.show()
        } else if (mainSection.isMagazine) {
            // The magazine is looked up in the current user's magazines by the section's
            // magazineTarget.
            MagazineActions.showMagazineMenu(imageView.getActivity(),
                    section = mainSection,
                    magazine = FlipboardManager.instance.user.findMagazine(mainSection.meta.magazineTarget),
                    navMethod = UsageEvent.MethodEventData.overflow_menu, navFrom = "home_carousel")
        } else if (mainSection.isBoardWithNoRoot) {
            mainSection.also { SectionActions.showSectionOptions(imageView.getActivity(), section = it, navMethod = UsageEvent.MethodEventData.cover, navFrom = "home_carousel") }
        } else if (mainSection.isCoverStories || mainSection.isTopic || mainSection.isBoard) {
            mainSection.also { TopicPickerSheet.show(imageView.getActivity(), section = it, navMethod = UsageEvent.MethodEventData.cover, navFrom = "home_carousel") }
        }
    }

    /**
     * Navigates with this view's context; only authorSectionLink is read, the two view arguments
     * are not.
     */
    private fun openAuthorSection(authorSectionLink: ValidSectionLink, view: View, clickedView: View) {
        SectionNavigator.fromSectionLink(authorSectionLink).navigate(context, "sectionLink")
    }

    private fun openItemOverflow(view: StoryboardHeroItemView, feedItem: FeedItem, curSection: Section, clickedView: View) {
        // The view's context has to be a FlipboardActivity for this cast; getView returns the hero
        // view itself, so the menu is attached to the whole card.
        FeedItemMenu.showOverflowMenu(
                view.context as FlipboardActivity, view.getView(), feedItem, curSection,
                showFlip = true, showLike = true, showShare = true)
    }

    override fun getView() = this
}
