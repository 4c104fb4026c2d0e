/*
 * Binds a video package item into a small or medium video card, showing media, title, publisher
 * avatar, attribution line, a high-quality marker and a relative timestamp. The constructor sets
 * up three helpers over the same view: an action bar, an attribution binder and an audio play
 * control. bindItem feeds each helper before it fills the card's own views. A tap on the card
 * opens the item and a tap on the avatar opens the author's section. Both handlers read videoItem,
 * which only bindItem sets, so a tap before the first bind throws.
 */
package app.feed.holders

import actions.FeedTextUtils
import actions.SectionActionHandler
import actions.ValidSectionLinkFormatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.getThemeValue
import app.feed.holders.ViewTypes.ViewType
import app.resources.R.attr as ColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class VideoItemViewHolder private constructor(
    section: Section,
    view: View,
    private val actionHandler: SectionActionHandler

) : PackageViewHolder(view) {
    private val mediaGroup: FLMediaViewGroup = itemView.findViewById(IdRes.package_item_video_media)
    private val titleView: TextView = itemView.findViewById(IdRes.package_item_video_title)
    private val avatarView: FLMediaView = itemView.findViewById(IdRes.package_item_video_publisher_avatar)
    private val publisherNameView: TextView = itemView.findViewById(IdRes.package_item_video_publisher_name)
    private val timestampView: TextView = itemView.findViewById(IdRes.package_item_video_timestamp)
    private val mediaHelper: FeedItemActionBarViewHolder
    private val mediaSection: ItemAttributionBinder
    private val actionsHelper: AudioPlayControl

    private lateinit var videoItem: VideoPackageItem

    init {
        mediaHelper = FeedItemActionBarViewHolder(view, actionHandler, false, false)
        mediaSection = ItemAttributionBinder(section, view, actionHandler, false, true)
        actionsHelper = AudioPlayControl(view, actionHandler)

        view.setOnClickListener { openItem(view) }
        avatarView.setOnClickListener { openSectionLink() }
    }

    private fun openItem(view: View) {
        actionHandler.onItemClick(videoItem.item, view, "layout")
    }

    private fun openSectionLink() {
        // Does nothing when the item has no author section link.
        videoItem.sectionLink?.let {
            actionHandler.openSubsection(it)
        }
    }

    override fun bindItem(item: FeedPackageItem, section: Section) {
        videoItem = item as VideoPackageItem
        mediaHelper.bindPackageItem(item)
        mediaSection.bind(videoItem.item.legacyItem, videoItem.isInGroup)
        actionsHelper.bind(videoItem.item)

        val context = itemView.context
        // mediaItems is null when the item has no usable image, since images itself is null then.
        val mediaItems = item.images?.map { FLMediaViewGroup.MediaItem.ImageMedia(it) }
        when {
            // The null and empty cases both hide the media area and the audio play control.
            mediaItems.isNullOrEmpty() -> {
                mediaGroup.visibility = View.GONE
                actionsHelper.hide()
            }
            else -> {
                mediaGroup.visibility = View.VISIBLE
                mediaGroup.setMediaItems(mediaItems, null, null)
            }
        }

        titleView.text = item.title

        val authorIcon = videoItem.sectionLink?.image
        // The avatar is hidden when there is no author image, and also when the attribution binder
        // already shows the author, so the author is not shown twice.
        if (authorIcon == null || mediaSection.isAuthorShown) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .load(authorIcon)
                .placeholder(DrawableRes.avatar_placeholder)
                .circleCrop()
                .into(avatarView)
        }

        val linkColor = context.getThemeValue(ColorRes.link_text_color)
        val typeface = FlipboardManager.instance.normalTypeface
        // Whether the item is a YouTube video is passed to the formatter, which builds the
        // attribution text from the author link, source name, price and author name.
        val isYouTubePublisher = videoItem.item is VideoYoutubeItem
        publisherNameView.text = ValidSectionLinkFormatter.formatAttribution(
                context,
                videoItem.sectionLink,
                videoItem.sourceName,
                videoItem.item.legacyItem.itemPrice,
                linkColor,
                typeface,
                isYouTubePublisher,
                videoItem.item.authorDisplayName
        ) {
            // The trailing lambda is called with the tapped link from the attribution text and
            // opens that subsection.
            actionHandler.openSubsection(it)
        }
        // A resource id of 0 means no drawable, so the indicator appears only at the start side,
        // and only for high-quality items.
        publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
                if (item.highQuality) DrawableRes.high_quality_indicator else 0, 0, 0, 0
        )
        // A missing creation date sets the text to null, which clears any timestamp left from an
        // earlier bind.
        timestampView.text = videoItem.item.dateCreated?.let {
            FeedTextUtils.getTimeAgo(it, itemView.context, false)
        }
    }

    companion object Factory {
        fun create(
                section: Section,
                viewType: ViewType,
                parent: ViewGroup,
                actionHandler: SectionActionHandler
        ): VideoItemViewHolder {
            // Only the small and medium video view types have a layout here. Any other type throws
            // IllegalArgumentException.
            val resId = when (viewType) {
                ViewType.ITEM_VIDEO_SMALL -> LayoutRes.package_item_video_small
                ViewType.ITEM_VIDEO_MEDIUM -> LayoutRes.package_item_video_medium
                else -> throw IllegalArgumentException(
                        "View type ($viewType) is not supported by ${VideoItemViewHolder::class.java.simpleName}!"
                )
            }
            // attachToRoot is false because the RecyclerView adds the item view to the parent
            // itself.
            val view = LayoutInflater.from(parent.context).inflate(resId, parent, false)
            return VideoItemViewHolder(section, view, actionHandler)
        }
    }
}
