/*
 * Fills an item view's attribution row (avatar, actor name and reason line) from a FeedItem and
 * the Section it is shown in. Each call to bind takes one of two paths. Status items go to
 * bindStatusAttribution with clicks turned off. Every other item gets a click that opens it and
 * goes to bindAttribution, which may suppress the row. Both paths set authorShown, which the
 * reason logic reads later in the same pass and which isAuthorShown exposes afterwards. Text
 * colors are resolved once at construction from the tinted flag.
 */
package app.feed.holders

import actions.isAuthorAttributed
import actions.isMagazineAttributed
import actions.isReasonAttributed
import actions.SectionActionHandler
import actions.insertHashBefore
import android.content.Context
import android.view.View
import android.widget.TextView
import app.common.StringUtils
import app.common.getColorCompat
import app.common.getDrawableOrThrow
import app.common.getThemeValue
import app.common.setTextOrHide
import app.common.ColorUtils
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.R

/**
 * One instance is created per item view. With hideWhenEmpty, suppressed attribution sets the whole
 * container to GONE; without it, only the children are cleared and hidden.
 */
class ItemAttributionBinder(
        private val section: Section,
        itemView: View,
        private val actionHandler: SectionActionHandler,
        tinted: Boolean,
        private val hideWhenEmpty: Boolean = false
) {
    private val attributionContainer: View = itemView.findViewById(R.id.attributionContainer)
    private val actorAvatar: FLMediaView = itemView.findViewById(R.id.attribution_avatarImage)
    private val actorName: TextView = itemView.findViewById(R.id.attribution_actorName)
    private val reasonText: TextView = itemView.findViewById(R.id.attribution_reasonText)

    private val context = itemView.context

    /**
     * When tinted, this link color is used for both the actor name and the reason text.
     */
    private val defaultColor = getColorCompat(itemView.context, R.color.fsr_link_color)

    /**
     * Kept as a field because bindStatusAttribution tints the platform icon with it, so the icon
     * matches the reason text.
     */
    private val reasonColor = if (tinted) defaultColor else context.getThemeValue(R.attr.literal_text2)

    init {
        actorName.setTextColor(if (tinted) defaultColor else context.getThemeValue(R.attr.literal_text1))
        reasonText.setTextColor(reasonColor)
    }

    /**
     * Rewritten on every bind, so it only describes the item bound last.
     */
    private var authorShown = false

    private fun bindAttribution(item: FeedItem, hidden: Boolean) {
        // Attribution is suppressed when the caller asks, when the section is a bundle, or when
        // the section has any nglFeedConfig.
        val shouldHide = hidden || section.isBundle || section.nglFeedConfig != null

        if (shouldHide) {
            authorShown = false
            // Without hideWhenEmpty the container keeps its current visibility and only its
            // children are cleared.
            if (hideWhenEmpty) {
                attributionContainer.visibility = View.GONE
            }
            actorAvatar.visibility = View.GONE
            actorName.setTextOrHide(null)
            reasonText.setTextOrHide(null)
            // Clears any platform icon that an earlier status bind left on this reused view.
            reasonText.setCompoundDrawables(null, null, null, null)
            return
        }

        // Restores visibility, because a previous bind may have set the container to GONE.
        attributionContainer.visibility = View.VISIBLE

        // Profile feeds never show an author. Magazine, community and likes sections always try to
        // show one. Other sections show one only when isAuthorAttributed allows it.
        val author = if (section.isProfile) {
            // if it's a profile feed, then we don't bother showing an author
            null
        } else if (!section.isMagazine && !section.isCommunity && !section.isLikesFeed) {
            if (item.isAuthorAttributed()) {
                // otherwise, only display the author if the rules dictate to
                item.primaryItem.authorSectionLink
            } else {
                null
            }
        } else {
            // If it's a magazine, community or likes section, then always show the author.
            item.primaryItem.authorSectionLink
        }

        // The display name wins and the username is the fallback. A blank result is treated as no
        // author in the check below.
        val authorName = author?.authorDisplayName ?: author?.authorUsername

        if (author != null && !authorName.isNullOrBlank()) {
            authorShown = true
            actorAvatar.visibility = View.VISIBLE
            ImageLoader
                    .newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.list_item_follow_img_stub_light)
                    .load(author.image)
                    .into(actorAvatar)
            actorName.setTextOrHide(authorName)
        } else {
            authorShown = false

            actorAvatar.visibility = View.GONE
            actorName.setTextOrHide(null)
        }

        // The item's own reason is used first, then the section's meta reason.
        val reasonSimple = item.reasonSimple
                ?: section.meta.reasonSimple

        // Magazine and community sections get no reason. When an author is shown (or the feed is a
        // profile), a reason-attributed item gets the follower string, and other qualifying items
        // get the magazine label. With no author, the reasonSimple text is used. For example, a
        // first link of type "topic" yields that text passed through insertHashBefore with the
        // link title.
        val reasonTextStr = if (section.isMagazine || section.isCommunity) {
            null
        } else if (authorShown || section.isProfile) {
            if (item.isReasonAttributed()) {
                context.getString(R.string.reason_shared_by_follower)
            } else if (item.isMagazineAttributed() || section.isProfile || section.isLikesFeed) {
                buildMagazineLabel(item, context, section.isProfile)
            } else {
                null
            }
        } else {
            reasonSimple?.let {
                // If the reason's first link points at the section already on screen, no reason
                // line is shown.
                if (!section.matchesLink(reasonSimple.sectionLinks?.firstOrNull())) {
                    val link = reasonSimple.sectionLinks?.firstOrNull()
                    if (link?.type == "topic") {
                        reasonSimple.text?.insertHashBefore(link.title)
                    } else {
                        reasonSimple.text
                    }
                } else {
                    null
                }
            }
        }

        reasonText.setTextOrHide(reasonTextStr)
        // Status binds may have set an icon here, so it is cleared for non-status items.
        reasonText.setCompoundDrawables(null, null, null, null)
    }

    /**
     * This path never suppresses attribution. It ignores the hidden flag and the bundle and
     * nglFeedConfig checks.
     */
    private fun bindStatusAttribution(item: FeedItem) {
        attributionContainer.visibility = View.VISIBLE

        // Only items whose service is "flipboard" can show an author here.
        val author = if (item.service == "flipboard") {
            item.primaryItem.authorSectionLink
        } else {
            null
        }

        val authorName = author?.authorDisplayName ?: author?.authorUsername

        if (author != null && !authorName.isNullOrBlank()) {
            authorShown = true
            actorAvatar.visibility = View.VISIBLE
            ImageLoader
                    .newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.list_item_follow_img_stub_light)
                    .load(author.image)
                    .into(actorAvatar)
            actorName.setTextOrHide(authorName)
        } else {
            authorShown = false
            actorAvatar.visibility = View.GONE
            actorName.setTextOrHide(null)
        }

        // For a tweet with a non-blank author name, a retweet formats the retweeted string with
        // both names, and yields null if the original author's name is null. A plain tweet formats
        // the tweeted string. YouTube gets a fixed string. Anything else gets the magazine label
        // only when an author was shown outside magazine and community sections.
        val reasonTextStr = if (item.primaryItem.isAttributionTweet) {
            // twitter status; we show either retweet string, if its a retweet, or "<authorname> tweeted"
            item.primaryItem.authorDisplayName?.takeIf { it.isNotBlank() }?.let {
                if (item.primaryItem.isRetweetText)
                    item.primaryItem.findOriginal().authorDisplayName?.let { originalAuthorName ->
                        StringUtils.format(context.getString(R.string.share_commentary_author_retweeted), it, originalAuthorName)
                    }
                else
                    StringUtils.format(context.getString(R.string.share_commentary_author_tweeted), it)
            }
        } else if (item.primaryItem.isAttributionYouTube) {
            context.getString(R.string.share_commentary_share_to_youtube)
        } else {
            if (section.isMagazine || section.isCommunity || !authorShown) {
                null
            } else {
                buildMagazineLabel(item, context, section.isProfile)
            }
        }

        reasonText.setTextOrHide(reasonTextStr)

        // An icon appears only next to non-blank reason text, and only for tweet or YouTube items.
        val actionIconResId =
        if (reasonTextStr.isNullOrBlank()) {
            null
        } else {
            if (item.primaryItem.isAttributionTweet) {
                R.drawable.ic_twitter_bird
            } else if (item.primaryItem.isAttributionYouTube) {
                R.drawable.ic_social_logo_youtube
            } else {
                null
            }
        }

        val actionIcon = actionIconResId?.let {
            // setCompoundDrawables draws with the drawable's own bounds, so the tinted icon is
            // given a square of icon_size_small pixels first.
            val actionIcon = ColorUtils.tintDrawable(getDrawableOrThrow(context, it), reasonColor)
            val iconSize = context.resources.getDimensionPixelSize(R.dimen.icon_size_small)
            actionIcon.setBounds(0, 0, iconSize, iconSize)
            actionIcon
        }

        // A null icon also removes any icon left from an earlier bind.
        reasonText.setCompoundDrawables(actionIcon, null, null, null)
    }

    fun bind(item: FeedItem, hidden: Boolean) {
        if (item.isStatus) {
            // Removing the listener does not reset clickability, which an earlier
            // setOnClickListener turned on, so isClickable is cleared explicitly.
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            bindStatusAttribution(item)
        } else {
            // The lambda captures this bind's item, replacing the listener from any earlier item.
            attributionContainer.setOnClickListener { actionHandler.openItem(item) }
            bindAttribution(item, hidden)
        }
    }

    /**
     * Reflects the last bind call only.
     */
    val isAuthorShown get() = authorShown

    companion object {
        /**
         * A non-blank magazine title is formatted into attribution_from_magazine. Without one,
         * non-profile feeds fall back to attribution_via_flipboard and profiles get null.
         */
        private fun buildMagazineLabel(item: FeedItem, context: Context, isProfile: Boolean): String? {
            val magazineTitle = item.primaryItem.magazineSectionLink?.title
            return if (!magazineTitle.isNullOrBlank()) {
                StringUtils.format(context.getString(R.string.attribution_from_magazine), magazineTitle)
            } else {
                if (!isProfile) {
                    context.getString(R.string.attribution_via_flipboard)
                } else {
                    null
                }
            }
        }
    }
}
