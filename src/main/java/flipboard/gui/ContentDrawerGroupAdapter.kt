/*
 * Turns config folders into the explore drawer's groups and shows each group as one page of a
 * RecyclerView. setConfigFolders rebuilds the group list and notifies the adapter. At each
 * position, a group with id "tv" gets a TvHomeView holder, and every other group gets an inflated
 * list view whose own ContentDrawerListAdapter shows that group's items. buildSectionItems orders
 * a folder's sections by subhead, and arrangeItems packs consecutive brick sections into dual or
 * triple bricks in place. Lookups by id or index read the same groups list, so they reflect the
 * last setConfigFolders call.
 */
package flipboard.gui

import resources.R.layout as LayoutRes
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import tv.home.TvHomeView
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ContentDrawerGroupAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreViewHolder>() {

    /**
     * Replaced as a whole by setConfigFolders; it is empty until the first call, so getItemCount
     * returns 0 until then.
     */
    private var groups: kotlin.collections.List<ExploreViewItem> = emptyList()

    /**
     * Linear search by groupId that returns the first match's index, or -1 when no group has that
     * id, including before any folders are set.
     */
    fun indexOfGroup(groupId: kotlin.String): kotlin.Int {
        groups.forEachIndexed { index, group ->
            if (group.groupId == groupId) return index
        }
        return -1
    }

    /**
     * Returns the title, not the groupId, of the group at index; an index outside 0 until
     * itemCount throws.
     */
    fun getGroupIdAt(index: kotlin.Int) = groups[index].title

    override fun onCreateViewHolder(parent: ViewGroup, viewType: kotlin.Int): ExploreViewHolder {
        // getItemViewType returns view type 1 only for the group with id "tv"; every other group
        // uses the inflated list layout.
        if (viewType == 1) {
            val tvHomeView = TvHomeView(activity, false)
            return ExploreViewHolder.PresenterViewHolder(tvHomeView)
        } else {
            val view = LayoutInflater.from(activity).inflate(LayoutRes.content_drawer_list_view, parent, false)
            return ExploreViewHolder.ListViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ExploreViewHolder, position: kotlin.Int) {
        when (holder) {
            is ExploreViewHolder.PresenterViewHolder -> {
                // Presenter holders bind no group data; they only receive onAccountChanged with
                // both arguments null.
                holder.presenter.onAccountChanged(null, null)
            }

            is ExploreViewHolder.ListViewHolder -> {
                val listItems = groups[position].itemList
                // A new list adapter is created on every bind, so a rebound holder shows the items
                // of the group at its current position.
                val adapter = ContentDrawerListAdapter(activity, listItems, groups[position].groupId, true)
                holder.listView.adapter = adapter
            }
        }
    }

    override fun getItemViewType(position: kotlin.Int): kotlin.Int {
        if (groups[position].groupId == "tv") {
            return 1
        } else {
            return 2
        }
    }

    override fun getItemCount() = groups.size

    fun setConfigFolders(configContentGuideSections: kotlin.collections.List<ConfigFolder>) {
        // Shared by the spotlight carousel and the "new" group
        val items = mutableListOf<ContentDrawerListItem>()
        val newGroups = mutableListOf<ExploreViewItem>()
        // Spotlight folders add no group of their own, while "new" and ordinary folders each
        // append one group in the order they arrive.
        configContentGuideSections.forEach { folder ->
            if (folder.isGroup("exploreSpotlight")) {
                // Only sections with a brick become carousel cards; when there are none, no
                // carousel is added.
                val exploreCardItems = arrayListOf<ConfigSection>()
                folder.sections?.forEach { configSection ->
                    if (configSection.brick != null) {
                        exploreCardItems.add(configSection)
                    }
                }
                if (exploreCardItems.isNotEmpty()) {
                    val carouselCard = CarouselCard()
                    carouselCard.sections = exploreCardItems
                    // The carousel is inserted at index 0 of items, ahead of any header or
                    // sections a "new" folder already added there.
                    items.add(0, carouselCard)
                }
            } else if (folder.isGroup("new")) {
                val header = ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch())
                items.add(header)
                items.addAll(buildSectionItems(folder.sections))
                val item = ExploreViewItem(folder.title.orEmpty(), folder.groupid.orEmpty(), items)
                newGroups.add(item)
            } else if (!folder.isGroup("simplifiedui") && folder.sections.isNotEmpty()) {
                val title = folder.title
                val isEmpty = title.isNullOrEmpty()
                // A null or empty title is shown as "...".
                val item = ExploreViewItem(if (isEmpty) "..." else folder.title.orEmpty(), folder.groupid.orEmpty(), buildSectionItems(folder.sections))
                newGroups.add(item)
            }
        }
        // Groups from a previous call are dropped, and notifyDataSetChanged rebinds every page.
        groups = newGroups
        notifyDataSetChanged()
    }

    private fun buildSectionItems(configSections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items = mutableListOf<ContentDrawerListItem>()
        // Groups sections by subhead into a LinkedHashMap, so the leftover subheads keep the order
        // in which each first appears; null is a key like any other.
        val sectionMap = configSections.groupByTo(LinkedHashMap<String?, MutableList<ConfigSection>>()) { it.subhead }

        // Add bricks, if they exist
        sectionMap.remove("")?.run {
            // Sections with an empty subhead contribute only those that have a brick, arranged
            // into dual or triple rows, and they always come first.
            filter { it.brick != null }.takeIf { it.isNotEmpty() }?.apply {
                toMutableList().also {
                    items.addAll(arrangeItems(it))
                }
            }
        }

        // Reorganize "Sections" and "Publishers" if they exist
        listOf("Sections", "Publishers").forEach { headerTitle ->
            sectionMap.remove(headerTitle)?.run {
                // Sections and Publishers come next, in that order, wherever they sat in the
                // input, each under an upper-cased header; sections without a remoteid are
                // dropped, and if all of them are dropped the header is not added.
                filter { it.remoteid != null }.takeIf { it.isNotEmpty() }?.apply {
                    items.add(ContentDrawerListItemHeader(headerTitle.toUpperCase(), null))
                    items.addAll(this)
                }
            }
        }

        // Add subheadings to the rest
        sectionMap.forEach { (key, value) ->
            value.filter { it.remoteid != null }.takeIf { it.isNotEmpty() }?.also {
                // A null key gets no header, but its items are still added. Example: subheads
                // [Tech, "", Sections, Tech] yield the brick rows, then SECTIONS and its items,
                // then TECH followed by both Tech sections.
                key?.takeIf { it.isNotEmpty() }?.let {
                    items.add(ContentDrawerListItemHeader(it.toUpperCase(), null))
                }
                items.addAll(it)
            }
        }

        return items
    }

    companion object {
        /**
         * Walks the list once and replaces each brick section's brick with a DualBrick or
         * TripleBrick that absorbs the following brick sections with the same perRow. The absorbed
         * sections are removed at the end, and the list passed in is changed and returned. Example
         * with perRow [2, 2, 2, 3, 3]: item 0 takes item 1; item 2 is followed by a 3, so it stays
         * a single-brick DualBrick; item 3 takes item 4. That leaves three rows.
         */
        private fun <T : ContentDrawerListItem> arrangeItems(configSections: MutableList<T>): MutableList<T> {
            val removeList = mutableListOf<T>()
            // Holds the subhead of the last brick kept, so a subhead repeated across consecutive
            // bricks is shown once.
            var lastSubhead: String? = null
            var index = 0
            while (index < configSections.size) {
                val current = configSections[index]
                val next = if (index + 1 < configSections.size) configSections[index + 1] else null

                // Item type 4: brick section
                if (current.itemType == 4) {
                    // Items of type 4 must be ConfigSection; any other class throws here.
                    val brick = current as ConfigSection
                    val currentBrick = brick.brick
                    currentBrick?.also {
                        if (it.perRow == 2) {
                            val dualBrick = DualBrick()
                            dualBrick.setBrick(brick.brick)
                            if (next?.itemType == 4) {
                                val nextBrick = (next as ConfigSection).brick
                                if (nextBrick != null && nextBrick.perRow == 2) {
                                    dualBrick.childBrick = nextBrick
                                    nextBrick.section = next
                                    removeList.add(next)
                                    // Steps over the absorbed item so it is not packed again; the
                                    // index++ at the end of the loop then moves past it.
                                    index++
                                }
                            }
                            brick.brick = dualBrick
                        } else if (it.perRow == 3) {
                            val tripleBrick = TripleBrick()
                            tripleBrick.setBrick(brick.brick)
                            if (next?.itemType == 4) {
                                val nextBrick = (next as ConfigSection).brick
                                if (nextBrick != null && nextBrick.perRow == 3) {
                                    tripleBrick.secondColumn = nextBrick
                                    nextBrick.section = next
                                    removeList.add(next)
                                    index++
                                }
                            }
                            // Read after index may have moved, so when a second column was taken
                            // this is the item after it.
                            val nextNext = if (index + 1 < configSections.size) configSections[index + 1] else null
                            if (nextNext?.itemType == 4) {
                                val nextBrick = (nextNext as ConfigSection).brick
                                if (nextBrick != null && nextBrick.perRow == 3) {
                                    tripleBrick.thirdColumn = nextBrick
                                    nextBrick.section = nextNext
                                    removeList.add(nextNext)
                                    index++
                                }
                            }
                            brick.brick = tripleBrick
                        }
                    }

                    // A brick whose subhead equals the previous brick's loses it; absorbed
                    // sections are skipped and never update lastSubhead.
                    if (lastSubhead != null && lastSubhead == brick.subhead) {
                        brick.subhead = null
                    } else {
                        lastSubhead = brick.subhead
                    }
                }

                // Item type 3: folder with children
                if (current.itemType == 3) {
                    val children = current.children
                    if (children != null) {
                        // Children are arranged in place by the same rules, with their own subhead
                        // tracking.
                        arrangeItems(children)
                    }
                }
                index++
            }

            // Removal happens after the loop so indexes stay valid while walking.
            configSections.removeAll(removeList)
            return configSections
        }
    }
}
