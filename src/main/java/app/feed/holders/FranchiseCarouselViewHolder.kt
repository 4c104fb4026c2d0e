/*
 * Shows a titled, horizontally scrolling carousel of feed items inside a feed package. bindItem
 * stores the section and the item list in fields that the inner adapter reads on every callback.
 * It then sets the title and description, checks whether any entry links to a profile or topic,
 * and refreshes the whole list. The adapter builds each cell through MagazineItemViewHolder's
 * factory using the stored section, so bindItem must run before the list lays out.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.setTextOrHide
import app.resources.R.dimen as DIMEN
import app.resources.R.id as IdRes
import app.resources.R.layout as LAYOUT
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.Section

class FranchiseCarouselViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(LAYOUT.layout_franchise_carousel, parent, false)
) {
    /**
     * Resolved from the dimension resource on first use, then reused for every offset calculation.
     */
    private val itemSpacingLazy = lazy { itemView.context.resources.getDimensionPixelSize(DIMEN.standard_half) }

    private val titleView: TextView = itemView.findViewById(IdRes.franchise_carousel_title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.franchise_carousel_description)
    private val itemList: RecyclerView = itemView.findViewById(IdRes.franchise_carousel_item_list)

    private val adapter = CarouselAdapter()
    private lateinit var section: Section
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>

    private val itemSpacingPx: Int get() = itemSpacingLazy.value

    init {
        // setup recycler view
        itemList.layoutManager = LinearLayoutManager(itemList.context, LinearLayoutManager.HORIZONTAL, false)
        itemList.adapter = adapter
        // The first item gets spacing on both sides and every other item gets spacing only on its
        // right. With a spacing of 8 px, the gaps are 8 at the start, 8 between items and 8 after
        // the last item.
        itemList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val itemPosition = parent.getChildAdapterPosition(view)
                if (itemPosition == 0) {
                    outRect.left = itemSpacingPx
                }
                outRect.right = itemSpacingPx
            }
        })
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        this.section = section
        // This cast, and the ItemsProvider cast below, throw ClassCastException if the holder is
        // bound to any other package item type.
        packageItem as FranchiseCarouselItem
        setTextOrHide(titleView, packageItem.title)
        setTextOrHide(descriptionView, packageItem.text)

        sectionLinkItems = (packageItem as ItemsProvider).items

        // The flag is computed once for the whole list, so every cell is bound with the same value
        // even if only one entry is a profile or topic link.
        val hasProfileOrTopicLinks = sectionLinkItems.any { item -> item is SectionLinkItem<*> && (item.feedType == "profile" || item.feedType == "topic") }
        adapter.setHasProfileOrTopicLinks(hasProfileOrTopicLinks)

        adapter.notifyDataSetChanged()
    }

    inner class CarouselAdapter :
        RecyclerView.Adapter<MagazineItemViewHolder>() {

        private var hasProfileOrTopicLinks = false

        fun setHasProfileOrTopicLinks(value: Boolean) {
            hasProfileOrTopicLinks = value
        }

        override fun onBindViewHolder(holder: MagazineItemViewHolder, position: Int) {
            // Reads the list stored by the latest bindItem, so positions index into whichever
            // package was bound last.
            holder.bind(sectionLinkItems[position], actionHandler, hasProfileOrTopicLinks, "ngl_carousel")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineItemViewHolder {
            return MagazineItemViewHolder.Factory.create(section, parent)
        }

        override fun getItemCount() = sectionLinkItems.size
    }

}
