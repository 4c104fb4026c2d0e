/*
 * Binds a SectionItem into the package section layout: the attribution card, the follow action
 * bar, the section image, the title, an optional circular author avatar and the author name.
 * bindItem must run before a tap is handled, because tapping the row reads the stored item and
 * passes it to the action handler with the "layout" label.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.setTextOrHide
import app.resources.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionItemViewHolder(section: Section, parent: ViewGroup, actionHandler: SectionActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)) {

    private val sectionImage: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val sectionTitle: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatarImage: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_section_author)
    private val sectionCard: ItemAttributionBinder = ItemAttributionBinder(section, itemView, actionHandler, tinted = false)
    private val followView: FeedItemActionBarViewHolder = FeedItemActionBarViewHolder(itemView, actionHandler, true, false)

    /**
     * Set in bindItem and read by the click listener, so a tap before the first bind would find it
     * unset.
     */
    private lateinit var sectionItem: SectionItem

    init {
        itemView.setOnClickListener { onItemClick(actionHandler, this, it) }
    }

    private fun onItemClick(actionHandler: SectionActionHandler, holder: SectionItemViewHolder, v: View) {
        val item = holder.sectionItem.item
        actionHandler.onItemClick(item, holder.itemView, "layout")
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // This cast throws if the item is not a SectionItem.
        sectionItem = packageItem as SectionItem
        followView.bindPackageItem(sectionItem)

        // The attribution card is given the underlying feed item and whether it sits in a group.
        sectionCard.bind(sectionItem.item.legacyItem, sectionItem.isInGroup)

        val context = itemView.context
        ImageLoader.with(context).load(sectionItem.image).into(sectionImage)

        sectionTitle.text = sectionItem.title

        val authorImage = sectionItem.authorImage
        // Without an author image the avatar is hidden; with one, it is loaded circle-cropped and
        // shows a placeholder until the image arrives.
        if (authorImage == null) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            ImageLoader.with(context).circleCrop().placeholder(R.drawable.avatar_placeholder).load(authorImage).into(avatarImage)
        }

        setTextOrHide(authorView, sectionItem.authorName)
    }
}
