/*
 * Builds the rows of a TV home screen list from content groups and serves them to a RecyclerView.
 * updateGroups turns each group into rows. A group with a remote id becomes a header plus a video
 * carousel drawn from the matching feed section. A group with only a subhead becomes a header plus
 * grid rows of config sections. The row list is rebuilt from scratch on each call and then fully
 * refreshed, and each row's RowType ordinal is its view type, which onCreateViewHolder maps back
 * to a holder that binds the row.
 */
package flipboard.tv

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.R.string as StringRes
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ConfigSection
import flipboard.model.toVideoItem
import flipboard.service.ConfigManager
import flipboard.service.Section
import tv.home.CarouselItem
import tv.home.CarouselViewHolder
import tv.home.GroupHeaderItem
import tv.home.GroupHeaderViewHolder
import tv.home.PublisherGridRowItem
import tv.home.PublisherGridRowViewHolder
import tv.home.RowItem
import tv.home.RowViewHolder
import tv.home.SectionGridRowItem
import tv.home.SectionGridRowViewHolder
import tv.home.SectionRowViewHolder
import tv.home.TvHomeView

/**
 * eventHandler is handed to every view holder created here, so row interactions reach the
 * listener.
 */
internal class ContentAdapter(private val context: Context, private val eventHandler: TvHomeView.Listener) : RecyclerView.Adapter<RowViewHolder>() {

    companion object {
        /**
         * Declaration order matters because ordinals are used as view type ints and read back
         * through values().
         */
        enum class RowType {
            GROUP_HEADER, ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL, SECTION_GRID_ROW, PUBLISHER_GRID_ROW, SECTION_ROW
        }
    }

    /**
     * Rows in display order, replaced only by updateGroups.
     */
    private val items = mutableListOf<RowItem>()

    fun updateGroups(contents: List<FlipboardTvContentGroup>, feedSections: List<Section>, configSections: List<ConfigSection>?) {
        items.clear()
        // URLs of videos already placed in this call, so later groups skip them; it starts empty
        // on each call.
        val displayedItemUrls = mutableSetOf<String>()
        contents.forEachIndexed { i, group ->
            val sectionId = group.remoteId
            val groupTitle = group.subhead
            if (sectionId != null) {
                // Only the first feed section whose remote id matches is used; with no match the
                // group adds no rows.
                feedSections.firstOrNull { it.matchesRemoteId(sectionId) }?.let { section ->
                    val items = section.items.asSequence()
                            .filter { it.isVideo && !displayedItemUrls.contains(it.sourceURL) && it.sourceDomain != "youtube.com" }
                            .mapNotNull { it.toVideoItem(false) }
                            .take(ConfigManager.config.flipboardTVMaxItemsToShow)
                            .toList()
                    // Header and carousel are added only when at least one video survived
                    // filtering, so an empty section leaves no header behind.
                    if (items.isNotEmpty()) {
                        displayedItemUrls += items.map { it.sourceUrl }
                        val title = section.displayTitle ?: context.getString(StringRes.placeholder_title)
                        // The local items list shadows the adapter's list here, hence the
                        // qualified this@ContentAdapter.
                        this@ContentAdapter.items += GroupHeaderItem(title, ValidSectionLink(remoteId = section.remoteId, title = title))
                        // Only the group at index 0 of contents gets the large carousel, so if
                        // that group yields no videos no large carousel appears at all.
                        this@ContentAdapter.items += CarouselItem(items, section.remoteId, if (i == 0) RowType.ITEM_CAROUSEL_LARGE else RowType.ITEM_CAROUSEL_SMALL)
                    }
                }
            } else if (groupTitle != null && configSections != null) {
                // Subhead groups need configSections; if it is null or no section belongs to the
                // subhead, nothing is added.
                val rowSections = configSections.filter { it.isInSubheadGroup(groupTitle) }
                if (rowSections.isNotEmpty()) {
                    // Only these two subhead values produce rows; any other subhead adds nothing.
                    when (groupTitle) {
                        "" -> {
                            items += GroupHeaderItem(context.getString(StringRes.flipboard_tv_group_categories))
                            // Three sections per row, e.g. seven sections give rows of 3, 3 and 1.
                            rowSections.chunked(3) { rowContents ->
                                val row = rowContents.map {
                                    ValidSectionLink(
                                            remoteId = it.remoteid.toString(),
                                            title = it.title,
                                            image = it.brick?.imageURL?.let { imageURL -> ValidImage.create(url = imageURL) })
                                }
                                this.items += SectionGridRowItem(row)
                            }
                        }
                        "Publishers" -> {
                            items += GroupHeaderItem(context.getString(StringRes.flipboard_tv_group_publishers))
                            // Four per row before filtering, e.g. ten publishers give rows of 4, 4
                            // and 2.
                            rowSections.chunked(4) { rowPublishers ->
                                val row = rowPublishers.mapNotNull {
                                    // A remote id that is not a String, or is blank, drops that
                                    // publisher, so a row can end up shorter than four.
                                    val id = it.remoteid as? String
                                    if (id.isNullOrBlank()) {
                                        return@mapNotNull null
                                    }
                                    ValidSectionLink(
                                            remoteId = id,
                                            title = it.title ?: context.getString(StringRes.placeholder_title),
                                            image = ValidImage.create(url = it.imageURL))
                                }
                                // The row is added even if filtering left it empty.
                                this.items += PublisherGridRowItem(row)
                            }
                        }
                    }
                }
            }
        }
        // The list was replaced wholesale, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        // viewType is the RowType ordinal returned by getItemViewType.
        val itemType = RowType.values()[viewType]
        return when (itemType) {
            RowType.GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            RowType.ITEM_CAROUSEL_LARGE,
            RowType.ITEM_CAROUSEL_SMALL -> CarouselViewHolder(parent, eventHandler, itemType)
            RowType.SECTION_GRID_ROW -> SectionGridRowViewHolder(parent, eventHandler)
            RowType.PUBLISHER_GRID_ROW -> PublisherGridRowViewHolder(parent, eventHandler)
            RowType.SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    /**
     * Must stay consistent with the RowType.values() lookup in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal
}
