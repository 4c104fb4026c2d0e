/*
 * Displays an image card: the image, a title, a subtitle naming the author or source, an action
 * bar and attribution. Factory.create picks the small or large card layout from the view type. It
 * passes the full-page flag to the action bar and attribution helpers, which the constructor
 * builds. The click listeners are set once in init and read the imageItem field, which each
 * bindItem replaces, so taps act on the card bound at that moment.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.nullIfBlank
import app.common.setTextOrHide
import app.resources.R.id as IdRes
import app.resources.R.layout as LAYOUT
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The constructor is private, so instances come only from Factory.create.
 */
class ImageItemViewHolder private constructor(
    section: Section,
    view: View,
    fullPage: Boolean,
    private val actionHandler: SectionActionHandler,
) : PackageViewHolder(view) {
    companion object {
        val FACTORY = Factory()
    }

    private val imageView: FLMediaView = view.findViewById(IdRes.package_item_image_image)
    private val titleView: TextView = view.findViewById(IdRes.package_item_image_title)
    private val subtitleView: TextView = view.findViewById(IdRes.package_item_image_subtitle)
    private val actionsHelper: FeedItemActionBarViewHolder =
        FeedItemActionBarViewHolder(
            view,
            actionHandler,
            true,
            fullPage,
        )

    private val attributionHelper: ItemAttributionBinder =
        ItemAttributionBinder(section, view, actionHandler, fullPage)

    private lateinit var imageItem: ImageCardItem

    init {
        view.setOnClickListener {
            actionHandler.onItemClick(imageItem.item, view, "layout")
        }
        subtitleView.setOnClickListener {
            // Tapping the subtitle does nothing when the card has no author section link, even
            // while the subtitle shows the source domain.
            imageItem.authorSectionLink?.let {
                actionHandler.openSubsection(it)
            }
        }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        imageItem = packageItem as ImageCardItem

        actionsHelper.bindPackageItem(imageItem)

        // Attribution receives the underlying legacy item, while the action bar takes the wrapped
        // card.
        attributionHelper.bind(imageItem.item.legacyItem, imageItem.isInGroup)

        // The view is cleared on every bind before the new image loads, because a recycled holder
        // may still hold another card.
        imageView.clear()
        ImageLoader.newBuilder(itemView.context)
            .load(imageItem.image)
            .into(imageView)

        setTextOrHide(titleView, imageItem.title)
        // A blank name such as "  " becomes null through nullIfBlank. In that case, or when the
        // name is null, the source domain is passed to setTextOrHide instead.
        setTextOrHide(subtitleView, imageItem.authorName?.nullIfBlank() ?: imageItem.sourceDomain)
    }

    class Factory {
        fun create(
            section: Section,
            viewType: ViewTypes.ViewType,
            parent: ViewGroup,
            actionHandler: SectionActionHandler
        ): ImageItemViewHolder {
            // Only the two image view types are accepted. Any other type throws
            // IllegalArgumentException naming that type.
            val layoutID = when (viewType) {
                ViewTypes.ViewType.ITEM_IMAGE -> LAYOUT.articleview_cardname_small
                ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE -> LAYOUT.articleview_cardname_large
                else -> throw IllegalArgumentException(
                    "View type (" +
                            viewType +
                            ") is not supported by " +
                            ImageItemViewHolder::class.java.simpleName + "!"
                )
            }

            val view = LayoutInflater.from(parent.context).inflate(layoutID, parent, false)
            return ImageItemViewHolder(
                section,
                view,
                viewType == ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE,
                actionHandler,
            )
        }
    }
}
