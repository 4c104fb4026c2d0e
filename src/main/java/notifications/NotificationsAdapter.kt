/*
 * Binds a list of notification rows to ListView views, choosing a layout by each item's integer
 * type: 1 header, 2 loading, 4 network error, anything else a notification built from its
 * FeedItem. setItems replaces the data and getView builds or recycles each row through ViewHolder
 * objects kept in the view tag. For notification rows, the NotificationType decides which of the
 * image, badge, reply and follow controls show. A persisted "newest read" timestamp decides the
 * unread dot, and updateNewestReadTimestamp only moves it forward and then redraws. The companion
 * helpers handle the reply and avatar clicks.
 */
package notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.common.getThemeValue as getThemeColor
import app.common.longPreference
import app.common.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.service.updateSection
import flipboard.util.FlipboardNavigator
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader
import actions.SectionLinkResolver
import actions.TimeFormatter
import resources.R

/**
 * The context must be an Activity, because openCommentItem casts it to one when a reply is tapped.
 */
class NotificationsAdapter(private var context: Context) : BaseAdapter() {
    private val items = ArrayList<NotificationItem>()
    /**
     * Stored in global shared preferences, so it survives restarts; it is compared with
     * getDateCreated(), which is in seconds.
     */
    private var newestReadNotificationTimestamp: Long by globalSharedPrefs.longPreference()

    override fun getItem(position: Int): NotificationItem {
        return items[position]
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not seen until setItems is called again.
     */
    fun setItems(newItems: List<NotificationItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The list only passes a convertView that was made for the same view type, which is why
     * getView can cast the recycled view's tag without checking.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * Must exceed every type value in use; the largest is 4, so the count is 5.
     */
    override fun getViewTypeCount() = 5

    /**
     * The position is the id, so ids change whenever items are inserted or removed.
     */
    override fun getItemId(position: Int) = position.toLong()

    // Only regular notification rows (type 0) are clickable
    override fun isEnabled(position: Int) = getItemViewType(position) == 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        val item = getItem(position)
        when (item.type) {
            // loading row
            2 -> {
                val section = FlipboardManager.instance.user.getNotificationsSection()
                // An update of the notifications section is requested each time the loading row is
                // bound, but only when the section already has items.
                if (section.hasItems()) {
                    section.updateSection(false)
                }
                view = view ?: LayoutInflater.from(context).inflate(R.layout.row_loading, parent, false)
            }
            // section header
            1 -> {
                val holderH: ViewHolderHeader
                if (view != null) {
                    holderH = view.tag as ViewHolderHeader
                } else {
                    // The header layout's root is cast to FLTextView; ViewHolderHeader then finds
                    // R.id.title inside it.
                    view = LayoutInflater.from(context).inflate(R.layout.row_notification_header, parent, false) as FLTextView
                    holderH = ViewHolderHeader(view)
                    view.tag = holderH
                }
                holderH.titleView.text = item.text
            }
            // network error row
            4 -> view = view ?: LayoutInflater.from(context).inflate(R.layout.row_network_error, parent, false)
            else -> {
                val holderN: ViewHolderNotification
                if (view != null) {
                    // The image view of a recycled row is cleared, so it cannot show the previous
                    // item's picture while the new load runs.
                    holderN = view.tag as ViewHolderNotification
                    holderN.itemImage.clear()
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)
                    holderN = ViewHolderNotification(view)
                    view.tag = holderN
                }
                val feedItem = item.feedItem

                // Each branch sets the visibility of all four optional controls, because a
                // recycled row keeps whatever the last item left visible.
                when (feedItem.getNotificationType()) {
                    NotificationType.TYPE_COMMENT -> {
                        holderN.itemImage.visibility = View.GONE
                        holderN.attributionBadge.visibility = View.VISIBLE
                        holderN.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.COMMENT)
                        holderN.followButton.visibility = View.GONE

                        val groupedItems = feedItem.referredByItems
                        if (groupedItems != null && !groupedItems.isEmpty()) {
                            holderN.replyButton.visibility = View.VISIBLE
                            // The reply opens comments on the first grouped item, with the
                            // notifications section as context.
                            holderN.replyButton.setOnClickListener { v -> openCommentItem(this@NotificationsAdapter, groupedItems, feedItem, v) }
                        } else {
                            holderN.replyButton.visibility = View.GONE
                        }
                    }

                    NotificationType.TYPE_FOLLOW_YOU -> {
                        holderN.itemImage.visibility = View.GONE
                        holderN.attributionBadge.visibility = View.GONE
                        holderN.replyButton.visibility = View.GONE

                        val feedSectionLinks = feedItem.getSectionLinks()
                        if (feedSectionLinks != null && !feedSectionLinks.isEmpty()) {
                            holderN.followButton.visibility = View.VISIBLE
                            // Only the first section link is used; the follow button is bound to
                            // that user's section, which is created if needed.
                            val section = FlipboardManager.instance.user.getOrCreateSectionForLink(feedSectionLinks[0])
                            holderN.followButton.setSection(section)
                        } else {
                            holderN.followButton.visibility = View.GONE
                        }
                    }

                    NotificationType.TYPE_ADD, NotificationType.TYPE_RETWEET -> {
                        holderN.itemImage.visibility = View.VISIBLE
                        holderN.attributionBadge.visibility = View.VISIBLE
                        holderN.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.ADD)
                        holderN.replyButton.visibility = View.GONE
                        holderN.followButton.visibility = View.GONE
                    }

                    NotificationType.TYPE_LIKE -> {
                        holderN.itemImage.visibility = View.VISIBLE
                        holderN.attributionBadge.visibility = View.VISIBLE
                        holderN.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.LIKE)
                        holderN.replyButton.visibility = View.GONE
                        holderN.followButton.visibility = View.GONE
                    }

                    else -> {
                        holderN.itemImage.visibility = View.VISIBLE
                        holderN.attributionBadge.visibility = View.GONE
                        holderN.replyButton.visibility = View.GONE
                        holderN.followButton.visibility = View.GONE
                    }
                }

                // The image source is chosen in order: the first referrer's imageUrl, else the
                // content image fitted to a square of notification_image_size pixels. An empty
                // referrer list counts the same as none.
                var userImageUrl = feedItem.referredByItems?.let { if (it.isEmpty()) null else it[0].imageUrl }
                val contentPhotoSize = context.resources.getDimensionPixelSize(R.dimen.notification_image_size)
                if (userImageUrl == null) {
                    feedItem.getContentImage()?.let { userImageUrl = it.getBestFitUrl(contentPhotoSize, contentPhotoSize) }
                }
                // Comment and follow-you rows have already hidden the image, so nothing loads for
                // them; a row with no URL is hidden too.
                if (holderN.itemImage.visibility == View.VISIBLE && userImageUrl != null) {
                    ImageLoader.newBuilder(context)
                            .load(userImageUrl)
                            .into(holderN.itemImage)
                } else {
                    holderN.itemImage.visibility = View.GONE
                }

                ImageLoader.newBuilder(context)
                        .circleCrop()
                        .placeholder(R.drawable.avatar_default)
                        .loadImage(feedItem.getAuthorImage())
                        .intoImageView(holderN.authorAvatar)

                // The author's display name is set in bold inside the notification text, and a
                // null text becomes an empty string.
                val mainTitle = FLTextUtil.applyTypefaceSpan(SpannableStringBuilder(feedItem.text ?: ""),
                        feedItem.getAuthorDisplayName(),
                        FlipboardManager.instance.getTypeface("bold"))
                // The creation time is in seconds, so it is multiplied by 1000 for the formatter;
                // for example, 60 becomes 60000 ms. A space and the relative time are appended in
                // the theme's tertiary text color.
                val spannableTitle = FLTextUtil.appendColorSpan(mainTitle, " " + TimeFormatter.formatTimeAgoStyled(context, feedItem.getDateCreated() * 1000L, true), context.getThemeColor(R.attr.textTertiary))

                holderN.notificationText.text = spannableTitle
                holderN.titleText.setTextOrHide(feedItem.getContentTitle())
                // A row is unread while its creation time is later than the stored timestamp.
                // INVISIBLE, rather than GONE, keeps the dot's space so row layouts line up.
                holderN.indicatorView.visibility = if (feedItem.getDateCreated() > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE

                val userid = feedItem.getUserid()
                if (userid != null) {
                    holderN.authorAvatar.setOnClickListener { v -> openUserProfile(userid, v) }
                } else {
                    // setOnClickListener(null) leaves the view clickable; unclickable, a tap on the
                    // avatar reaches the row, as on a row that never had a listener.
                    holderN.authorAvatar.setOnClickListener(null)
                    holderN.authorAvatar.isClickable = false
                }
            }
        }
        return view
    }

    /**
     * The timestamp only moves forward. If the stored value is 100, passing 90 does nothing;
     * passing 150 stores it and redraws, so rows created at 150 or earlier lose their dot.
     */
    fun updateNewestReadTimestamp(timestamp: Long) {
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
            notifyDataSetChanged()
        }
    }

    class ViewHolderHeader(view: View) {
        val titleView: TextView = view.findViewById(R.id.title)
    }

    /**
     * All child views are looked up once, when the row is inflated, and the holder is reused for
     * every later item that row shows.
     */
    class ViewHolderNotification(view: View) {
        val authorAvatar: ImageView = view.findViewById(R.id.row_notification_author_avatar)
        val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge)
        val titleText: TextView = view.findViewById(R.id.row_notification_title_text)
        val notificationText: TextView = view.findViewById(R.id.row_notification_text)
        val itemImage: FLMediaView = view.findViewById(R.id.row_notification_item_image)
        val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton

        init {
            followButton = view.findViewById(R.id.row_notification_follow_button)
            // Set once here, because the holder lives as long as the row view.
            followButton.setFrom("notification_list")
        }
    }

    companion object {

        /**
         * Throws ClassCastException if the adapter's context is not an Activity.
         */
        private fun openCommentItem(adapter: NotificationsAdapter, groupedItems: List<FeedItem>, feedItem: FeedItem, view: View) {
            FlipboardNavigator.openComments(adapter.context as Activity, FlipboardManager.instance.user.getNotificationsSection(), groupedItems[0], "notification_list", true, true, feedItem.getAuthorDisplayName())
        }

        /**
         * Builds the user's section path from the id and opens it through the tapped view's
         * context.
         */
        private fun openUserProfile(userid: String, view: View) {
            val navigator = SectionNavigator.forSectionId(SectionLinkResolver.buildUserPath(userid))
            navigator.openSectionOrCarousel(view.context, "notification_list")
        }
    }
}
