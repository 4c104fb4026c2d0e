package app.feed.holders

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import actions.FeedTextUtils
import actions.SectionActionHandler
import actions.SocialActions
import actions.getActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.common.ColorUtils
import app.common.getColorCompat
import app.common.getDrawableOrThrow
import app.common.getThemeValue

/**
 * View holder for a view with an action bar which contains action buttons.
 *
 * @param itemView The inflated view.
 */
class FeedItemActionBarViewHolder(private val itemView: View, actionHandler: SectionActionHandler,
                                  private val showTimestamp: Boolean, private var colored: Boolean) {
    private val shareButton = itemView.findViewById<ImageView>(IdRes.item_action_bar_share)
    private val likeButton = itemView.findViewById<ImageView>(IdRes.item_action_bar_like)
    private val flipButton = itemView.findViewById<ImageView>(IdRes.item_action_bar_flip)
    private val overflowButton = itemView.findViewById<ImageView>(IdRes.item_action_bar_overflow)
    private val timestampView = itemView.findViewById<TextView>(IdRes.item_action_bar_timestamp)
    private val activeColor = getColorCompat(itemView.context, ColorRes2.action_bar_colored)

    private var flipboardLikeItem: FeedItem? = null
    private lateinit var feedItem: FeedItem

    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateLikeIcon(item.isLiked)
        }
    }

    /**
     * Forced so the tints, timestamp color and like icon are set once even when the constructor's
     * colored value matches the stored field, which would otherwise make applyTheme skip all work.
     */
    init {
        applyTheme(colored, true)

        // The like observer is only registered while the view is attached, so a detached holder
        // stops receiving commentary changes. If the item is bound while already attached, the
        // observer is moved to the new item at bind time.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                flipboardLikeItem?.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                flipboardLikeItem?.removeObserver(commentaryObserver)
            }
        })

        shareButton.setOnClickListener { onShareClick(actionHandler, this, it) }
        likeButton.setOnClickListener { onLikeClick(this, actionHandler, it) }
        flipButton.setOnClickListener { onFlipClick(actionHandler, this, it) }
        overflowButton.setOnClickListener { onOverflowClick(actionHandler, this, it) }
    }

    /**
     * Sets an item to show button actions for, as well as [commentaryDate] to display as
     * the timestamp. If [commentaryDate] is null, the item's creation date will be used.
     */
    fun bindItem(item: FeedItem, commentaryDate: Long? = null) {
        feedItem = item
        shareButton.isVisible = item.canShareUrl()
        if (itemView.isAttachedToWindow) flipboardLikeItem?.removeObserver(commentaryObserver)
        // Anonymous users get no like target, which hides the like button and makes like clicks do
        // nothing.
        flipboardLikeItem = if (FlipboardManager.instance.user.isAnonymous()) {
            null
        } else {
            item.itemForFlipboardLike
        }
        if (itemView.isAttachedToWindow) flipboardLikeItem?.addObserver(commentaryObserver)
        if (flipboardLikeItem != null) {
            likeButton.isVisible = true
            // Sets the icon now because the commentary observer only fires on later changes.
            updateLikeIcon(flipboardLikeItem?.isLiked ?: false)
        } else {
            likeButton.isVisible = false
        }
        flipButton.isVisible = feedItem.canShareUrl()

        timestampView.isVisible = showTimestamp
        if (showTimestamp) {
            // Only positive dates are shown
            timestampView.text = (commentaryDate ?: item.dateCreated)
                    ?.takeIf { it > 0 }
                    ?.let { FeedTextUtils.getTimeAgo(it, itemView.context, false) }
        }
    }

    /**
     * Sets an item to show button actions for, as well as [commentaryDate] to display as
     * the timestamp. If [commentaryDate] is null, the item's creation date will be used.
     */
    fun bindValidItem(item: ValidItem<FeedItem>, commentaryDate: Long? = item.dateCreated) {
        bindItem(item.legacyItem, commentaryDate)
    }

    /**
     * Sets the item of a package item to show button actions for.
     */
    fun bindPackageItem(packageItem: FeedItemHolder<out ValidItem<FeedItem>>) {
        bindValidItem(packageItem.item)
    }

    private fun resolveIconColor(): Int {
        return if (colored) {
            activeColor
        } else {
            getThemeValue(itemView.context, ColorRes.action_bar_icon)
        }
    }

    /**
     * The filled drawable keeps its own colors. The outline drawable is mutated before filtering
     * so the color filter does not spread to other users of the same cached drawable.
     */
    private fun updateLikeIcon(liked: Boolean) {
        val newLikeDrawable = if (liked) {
            likeButton.context.getDrawableOrThrow(DrawableRes.ic_like_filled)
        } else {
            likeButton.context.getDrawableOrThrow(DrawableRes.ic_like)
                    .mutate()
                    .apply {
                        colorFilter = ColorUtils.getColorFilter(resolveIconColor())
                    }
        }
        likeButton.setImageDrawable(newLikeDrawable)
    }

    /**
     * Applies theme colors to all relevant views in the include.
     */
    fun applyTheme(colored: Boolean, forced: Boolean = false) {
        // Skips the work when the colored state is unchanged, unless forced.
        if (forced || this.colored != colored) {
            this.colored = colored
            // Tints are read from the updated colored field, so that field must be assigned first.
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(resolveIconColor()))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(resolveIconColor()))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(resolveIconColor()))
            timestampView.setTextColor(
                    if (colored) {
                        activeColor
                    } else {
                        getThemeValue(itemView.context, ColorRes.action_bar_timestamp)
                    })
            // The like icon is tinted through a color filter rather than a tint list, so it is
            // redrawn here. It is skipped when no like item is bound.
            flipboardLikeItem?.let {
                updateLikeIcon(it.isLiked)
            }
        }
    }

    companion object {

        private fun onShareClick(actionHandler: SectionActionHandler, viewHolder: FeedItemActionBarViewHolder, view: View) {
            SocialActions.shareItem(view.getActivity(), viewHolder.feedItem, null, "layout")
        }

        private fun onLikeClick(viewHolder: FeedItemActionBarViewHolder, actionHandler: SectionActionHandler, view: View) {
            viewHolder.flipboardLikeItem?.let {
                actionHandler.likeItem(viewHolder.feedItem, it, view)
            }
        }

        private fun onFlipClick(actionHandler: SectionActionHandler, viewHolder: FeedItemActionBarViewHolder, view: View) {
            // Anchored on the whole item view, not on the clicked flip button.
            actionHandler.showOverflowMenu(viewHolder.feedItem, viewHolder.itemView, viewHolder.itemView, false, false, false)
        }

        private fun onOverflowClick(actionHandler: SectionActionHandler, viewHolder: FeedItemActionBarViewHolder, view: View) {
            actionHandler.showOverflowMenu(viewHolder.feedItem, view, viewHolder.itemView, false, false, false)
        }
    }
}
