/*
 * Binds a StatusItemPackage to the section, small or medium status layout. It shows an optional
 * number label, the status text with its section links linkified, and an optional embedded item
 * card with title, publisher, image and author avatar. The Factory passes asCard = true only for
 * the section layout, and in that case no AudioPlayControl is created. Click listeners read the
 * lateinit statusItem, so bindItem must run first. Each bind sets every visibility and maxLines
 * both ways, so a later bind fully overrides what an earlier one showed.
 */
package app.feed.holders

import actions.FeedTextUtils
import actions.SectionActionHandler
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.getColorCompat
import app.common.setTextOrHide
import app.feed.holders.ViewTypes.ViewType
import app.feed.holders.ViewTypes.ViewType.ITEM_STATUS_SECTION
import app.feed.holders.ViewTypes.ViewType.ITEM_STATUS_SMALL
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import flipboard.gui.FLMediaView
import flipboard.model.VideoYoutubeItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class StatusItemViewHolder private constructor(
        section: Section,
        view: View,
        private val actionHandler: SectionActionHandler,
        asCard: Boolean
) : PackageViewHolder(view) {
    private val statusTextContainer: View = view.findViewById(IdRes.STATUS_TEXT_CONTAINER)
    private val statusNumberView: TextView = view.findViewById(IdRes.STATUS_NUMBER_VIEW)
    private val statusTextView: TextView = view.findViewById(IdRes.STATUS_TEXT_VIEW)
    private val embeddedContainer: View = view.findViewById(IdRes.EMBEDDED_CONTAINER)
    private val embeddedTitleView: TextView = view.findViewById(IdRes.EMBEDDED_TITLE)
    private val embeddedMediaView: FLMediaView? = view.findViewById(IdRes.EMBEDDED_MEDIA_VIEW)
    private val embeddedPublisherView: TextView = view.findViewById(IdRes.EMBEDDED_PUBLISHER)
    private val embeddedImageView: FLMediaView = view.findViewById(IdRes.EMBEDDED_IMAGE_VIEW)
    /**
     * Falls back to the image view when the layout has no separate click target, so the visibility
     * changes below then act on the image itself.
     */
    private val embeddedClickTarget: View = view.findViewById(IdRes.EMBEDDED_CLICK_TARGET) ?: embeddedImageView

    private val headerBinder = FeedItemActionBarViewHolder(view, actionHandler, true, false)
    private val embeddedBinder = ItemAttributionBinder(section, view, actionHandler, false)
    /**
     * Null for cards; its bind call below uses ?. and is skipped then.
     */
    private val packageBinder = if (!asCard) AudioPlayControl(view, actionHandler) else null

    private lateinit var statusItem: StatusItemPackage

    init {
        view.setOnClickListener {
            actionHandler.onItemClick(statusItem.statusItem, view, "layout")
        }
        // Opens the embedded item and passes the tapped container as the view; taps do nothing
        // when there is no embedded item.
        embeddedContainer.setOnClickListener {
            statusItem.embeddedItem?.let { item ->
                actionHandler.onItemClick(item.item, it, "layout")
            }
        }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        val item = packageItem as StatusItemPackage
        statusItem = item
        headerBinder.bindPackageItem(item)
        // The attribution binder gets the status item's own legacy item, not the embedded one.
        embeddedBinder.bind(statusItem.statusItem.legacyItem, statusItem.isInGroup)
        // With no embedded item the audio control is bound with null.
        packageBinder?.bind(statusItem.embeddedItem?.item)
        // For example, index 1 gives the label "1.".
        statusNumberView.setTextOrHide(item.numberLabel)

        val context = itemView.context
        val text = if (Patterns.WEB_URL.matcher(item.text).matches()) null else item.text
        // Section link names in the text are coloured with the accent colour, and tapping one
        // opens that subsection.
        val processedText = text?.run {
            FeedTextUtils.linkifyText(this,
                    item.sectionLinks,
                    color = context.getColorCompat(ColorRes2.ACCENT_COLOR)) { link ->
                actionHandler.openSubsection(link)
            }
        }
        statusTextView.text = processedText
        // The text container is hidden when the result is null, empty or only whitespace.
        statusTextContainer.visibility = if (processedText.isNullOrBlank()) View.GONE else View.VISIBLE
        val embeddedItem = statusItem.embeddedItem
        if (embeddedItem != null) {
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitleView.text = embeddedItem.titleText
            // YouTube items format the author (an empty string when missing) together with the
            // YouTube label; trim removes spaces left at the edges by a missing author. Other
            // items show the raw author name.
            embeddedPublisherView.text = if (embeddedItem.item is VideoYoutubeItem) {
                context.getString(StringRes.VIDEO_PUBLISHER_FORMAT,
                        embeddedItem.authorName ?: "",
                        context.getString(StringRes.YOUTUBE)).trim()
            } else {
                embeddedItem.authorName
            }
            // The click target is hidden when there is no image, so no empty frame is left.
            if (embeddedItem.image != null) {
                embeddedClickTarget.visibility = View.VISIBLE
                ImageLoader.newBuilder(context)
                        .load(embeddedItem.image)
                        .into(embeddedImageView)
            } else {
                embeddedClickTarget.visibility = View.GONE
            }
            // This view is absent from some layouts. The private val is smart-cast inside let, and
            // the avatar hides when there is no author image.
            embeddedMediaView?.let {
                val avatar = embeddedItem.authorImage
                if (avatar != null) {
                    embeddedMediaView.visibility = View.VISIBLE
                    ImageLoader.newBuilder(context)
                            .circleCrop()
                            .placeholder(DrawableRes.AVATAR_PLACEHOLDER)
                            .load(avatar)
                            .into(embeddedMediaView)
                } else {
                    embeddedMediaView.visibility = View.GONE
                }
            }
            // The status text gets 3 lines when an embedded card is shown and 10 lines when it is
            // not.
            statusTextView.maxLines = 3
        } else {
            embeddedContainer.visibility = View.GONE
            statusTextView.maxLines = 10
        }
    }

    companion object Factory {
        /**
         * Any view type other than section or small falls back to the medium layout without an
         * error.
         */
        fun create(
                section: Section,
                viewType: ViewType,
                parent: ViewGroup,
                actionHandler: SectionActionHandler
        ): StatusItemViewHolder {
            val layoutId = when (viewType) {
                ITEM_STATUS_SECTION -> ResourceIdsK.STATUS_SECTION_LAYOUT
                ITEM_STATUS_SMALL -> ResourceIdsK.STATUS_SMALL_LAYOUT
                else -> ResourceIdsK.STATUS_MEDIUM_LAYOUT
            }
            val parentContext = parent.context
            val view = LayoutInflater.from(parentContext).inflate(layoutId, parent, false)
            return StatusItemViewHolder(section, view, actionHandler, viewType == ITEM_STATUS_SECTION)
        }
    }
}
