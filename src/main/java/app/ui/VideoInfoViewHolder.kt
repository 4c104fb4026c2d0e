/*
 * Shows the current video's title, linkified description, publisher avatar and attribution, plus
 * the action bar bound through cardHelper. The description starts collapsed, and an expand control
 * appears only when its last visible line is ellipsized after layout. Tapping the control toggles
 * the line limits on both text views. Each bind resets expansion and the publisher views, so a
 * reused holder keeps nothing from the previous row.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import actions.FeedTextUtils
import actions.SectionActionHandler
import actions.ValidSectionLinkFormatter
import app.common.getThemeValue
import app.common.nullIfBlank
import app.common.setTextOrHide
import app.feed.holders.FeedItemActionBarViewHolder
import app.resources.R.attr as ColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import flipboard.gui.FLMediaView
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.video_info, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(IdRes.tv_video_title)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.tv_video_description)
    private val expandContainer = itemView.findViewById<View>(IdRes.expand_collapse_container)
    private val expandIcon = itemView.findViewById<View>(IdRes.expand_collapse_icon)
    /**
     * Toggled by the expand control and forced back to false on every bind.
     */
    private var expanded = false
    private val publisherAvatar = itemView.findViewById<FLMediaView>(IdRes.video_publisher_avatar)
    private val publisherName = itemView.findViewById<TextView>(IdRes.tv_video_publisher_name)

    init {
        expandContainer.setOnClickListener(this::onExpandClick)
    }

    private val cardHelper = FeedItemActionBarViewHolder(itemView, actionHandler, true, false)

    private fun onExpandClick(view: View) {
        setExpanded(!expanded)
    }

    /**
     * A null layout means the view has not been laid out yet, so visibility stays as bind set it.
     */
    private fun updateEllipsis() {
        val layout = descriptionView.layout

        if (layout != null) {
            val lines = layout.lineCount

            expandContainer.visibility = if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Collapsed caps the title at 4 lines and the description at 2; the icon turns 180 degrees
     * when expanded.
     */
    private fun setExpanded(isExpanded: Boolean) {
        this.expanded = isExpanded

        if (isExpanded) {
            titleView.maxLines = Int.MAX_VALUE
            descriptionView.maxLines = Int.MAX_VALUE
            expandIcon.rotation = 180f
        } else {
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandIcon.rotation = 0f
        }
    }

    override fun bind(item: FeedRow) {
        // Rows other than CurrentVideoInfo leave the holder untouched.
        val currentVideoInfo = item as? CurrentVideoInfo ?: return
        val videoItem = currentVideoInfo.videoItem
        cardHelper.bindValidItem(videoItem)

        val context = itemView.context

        titleView.text = videoItem.title
        // Stays hidden until updateEllipsis finds truncated text.
        expandContainer.visibility = View.GONE

        // A description identical to the title is dropped, so setTextOrHide gets null.
        val descriptionString = videoItem.description.takeUnless { it == videoItem.title }?.let {
            FeedTextUtils.linkifyText(it, null, context.getThemeValue(ColorRes.description_link_color), FlipboardManager.instance.boldTypeface, false, null)
        }
        descriptionView.setTextOrHide(descriptionString)

        setExpanded(false)
        // Posted so the ellipsis check runs after the two-line limit from setExpanded has been
        // laid out.
        descriptionView.post { updateEllipsis() }

        val linkedChannel = videoItem.authorSectionLink

        // With no author section link, the avatar is hidden and the publisher name and badge are
        // cleared.
        linkedChannel?.let {
            val imageUrl = it.image

            if (imageUrl != null) {
                publisherAvatar.visibility = View.VISIBLE

                ImageLoader.newBuilder(context)
                    .load(imageUrl)
                    .placeholder(DrawableRes.avatar_placeholder)
                    .circleCrop()
                    .into(publisherAvatar)
            } else {
                publisherAvatar.visibility = View.GONE
            }

            // Uses the link title, else the item's source domain, each ignored when blank; the
            // value is null if both are.
            val sourceDomainIfTitleIsNull = it.title?.nullIfBlank() ?: videoItem.sourceDomain?.nullIfBlank()

            // Links in the attribution open the subsection through the action handler.
            publisherName.text = ValidSectionLinkFormatter.formatAttribution(context, it, sourceDomainIfTitleIsNull, videoItem.legacyItem.itemPrice, context.getThemeValue(ColorRes.publisher_link_color),
                FlipboardManager.instance.normalTypeface, videoItem is VideoYoutubeItem, videoItem.authorDisplayName) { link -> actionHandler.openSubsection(link) }

            // A zero resource id sets no drawable, so only high-quality content gets the badge on
            // the left.
            publisherName.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.contentQuality == "high") DrawableRes.high_quality_badge else 0, 0, 0, 0)
        } ?: run {
            publisherAvatar.visibility = View.GONE
            publisherName.text = null
            publisherName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }
}
