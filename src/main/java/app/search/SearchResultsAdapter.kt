/*
 * Shows search results in a RecyclerView, where each entry's type picks one of several row layouts
 * and each row hands taps back to the host through the lambdas passed to the constructor. The host
 * fills the list with updateItems, grows it with appendItems, or swaps one row for several with
 * replaceItemWithMore. Each of these replaces the held list and tells the RecyclerView what
 * changed. onCreateViewHolder maps the type number to a holder, and onBindViewHolder casts the
 * item at that position to the class that holder expects. Story rows also ask the host for more
 * results when the final position is bound.
 */
package app.search

import actions.getActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.ColorUtils
import app.common.StringUtils
import app.common.getThemeValue
import app.common.setTextOrHide
import app.resources.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.SectionItemNavigator
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale

/**
 * Every callback receives plain values from a row: a tapped result with its position, a category,
 * or strings from a see-more row. The adapter fetches no results itself, and reachEndOfList is its
 * only request for more.
 */
class SearchResultsAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Always replaced by a new list and never changed in place, so a list returned earlier by
     * appendItems or replaceItemWithMore is not altered by later calls on this adapter.
     */
    private var items: List<SearchListItem> = emptyList()

    override fun getItemCount() = items.size

    /**
     * The value returned here is the viewType later passed to onCreateViewHolder, so each item's
     * type must match the class its holder casts to in onBindViewHolder.
     */
    override fun getItemViewType(position: Int) = items[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // A cast throws ClassCastException if an item's class doesn't fit the holder chosen for
        // its type. Spacer, progress and footer holders match no branch, so they are never bound
        // and show only their inflated layout.
        when {
            holder is HeaderViewHolder -> holder.bind(item as HeaderItem)
            holder is MoreItemViewHolder -> holder.bind(item as MoreResultsItem, position)
            holder is NavigateMoreViewHolder -> holder.bind(item as CategoryHeaderItem)
            holder is TopicTagViewHolder -> holder.bind(item as SearchResultRow, position)
            holder is MagazineViewHolder -> holder.bind(item as TopResultItem, position)
            holder is StoryViewHolder -> holder.bind(item as SectionPostItem, position)
            holder is GeneralResultViewHolder -> holder.bind(item as ResultItem, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 2 and 7, like any number not listed, fall through to the general result row.
        return when (viewType) {
            0 -> TopicTagViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            3 -> MoreItemViewHolder(parent)
            4 -> NavigateMoreViewHolder(parent)
            5 -> HeaderViewHolder(parent)
            6 -> SpacerViewHolder(parent)
            8 -> ProgressViewHolder(parent)
            9 -> StoryViewHolder(parent)
            10 -> FooterViewHolder(parent)
            else -> GeneralResultViewHolder(parent)
        }
    }

    fun appendItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        // Read before the list grows, so it is the index where the inserted rows start. For
        // example, 5 existing items plus 3 added notifies an insert of 3 at position 5.
        val oldItemCount = itemCount
        items = mutableListOf<SearchListItem>().apply {
            addAll(this@SearchResultsAdapter.items)
            addAll(addedItems)
        }
        notifyItemRangeInserted(oldItemCount, addedItems.size)
        return items
    }

    // Replaces the item at [position] with [moreItems]
    fun replaceItemWithMore(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        // itemCount is read inside apply while items still holds the old list, so the tail keeps
        // everything after position. With 6 items, position 2 and 3 new ones, the result is rows 0
        // and 1, then the 3 new rows, then old rows 3 to 5, giving 8. position must be below the
        // old size, because a position equal to the size makes takeLast get -1 and throw.
        items = mutableListOf<SearchListItem>().apply {
            addAll(this@SearchResultsAdapter.items.take(position))
            addAll(moreItems)
            addAll(this@SearchResultsAdapter.items.takeLast(itemCount-(position+1)))
        }
        // The removal is reported before the insert at the same index, matching the order the list
        // was rebuilt in, so the RecyclerView's positions stay in step with items.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    fun updateItems(newItems: List<SearchListItem>) {
        items = newItems
        // Gives no hint of what changed, so every visible row is rebound and no item animations
        // run.
        notifyDataSetChanged()
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_header_item, parent, false)) {
        private val headerText: TextView = itemView.findViewById(R.id.search_result_header_title)
        private val separatorView: View = itemView.findViewById(R.id.search_result_header_separator)

        fun bind(headerItem: HeaderItem) {
            // The title is always uppercased with the device's default locale.
            headerText.text = headerItem.title.uppercase(Locale.getDefault())
            // isShowHeader only toggles the separator; the title shows either way.
            separatorView.visibility = if (headerItem.isShowHeader) View.VISIBLE else View.GONE
        }
    }

    private class SpacerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_x_large_spacer_item, parent, false))

    private class FooterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_large_spacer_item, parent, false))

    private class ProgressViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_progress_item, parent, false)) {
        /**
         * This row has no bind, so the grey tint and visibility are set once when the holder is
         * created and kept when it is reused.
         */
        init {
            itemView.findViewById<FLBusyView>(R.id.search_results_progress).apply {
                indeterminateDrawable.colorFilter = ColorUtils.getColorFilterForRes(parent.context, R.color.rui_grey_90)
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Declared inner so its click handler can call the adapter's callbacks, which the nested
     * holders above don't need.
     */
    private inner class GeneralResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_general_item, parent, false)) {
        private val generalImage: FLMediaView = itemView.findViewById(R.id.search_result_general_image_view)
        private val generalTitle: UsernameTextView = itemView.findViewById(R.id.search_result_general_title_text)
        private val generalSubtitle: TextView = itemView.findViewById(R.id.search_result_general_subtitle_text)
        private var generalItem: ResultItem? = null
        private var generalPosition: Int = 0

        init {
            itemView.setOnClickListener { handleClick(it) }
        }

        /**
         * Does nothing until bind has stored an item. After that, it reports the position saved at
         * bind time with the wrapped SearchResultItem, not the ResultItem itself.
         */
        private fun handleClick(view: View?) {
            generalItem?.let {
                onItemClicked(generalPosition, it.item)
            }
        }

        fun bind(generalItem: ResultItem, position: Int) {
            this.generalItem = generalItem
            this.generalPosition = position

            val item = generalItem.item
            // Favicons get the small icon dimension and other items the larger media container
            // size. Width and height both take that value, so the image view stays square.
            val dimenId = if (item.isFavicon) {
                R.dimen.small_icon_size
            } else {
                R.dimen.catalog_item_media_image_container_size
            }
            val iconViewSize = itemView.context.resources.getDimensionPixelSize(dimenId)
            // Every bind sets the size again, so a recycled row doesn't keep the previous item's
            // dimensions.
            generalImage.layoutParams = generalImage.layoutParams.apply {
                this.width = iconViewSize
                this.height = iconViewSize
            }

            // With no URL, the placeholder is set directly and no load is started.
            if (item.imageURL != null) {
                ImageLoader.newBuilder(itemView.context)
                        .placeholder(R.drawable.placeholder_avatar)
                        .load(item.imageURL)
                        .into(generalImage)
            } else {
                generalImage.setImageResource(R.drawable.placeholder_avatar)
            }

            generalTitle.text = item.title
            generalTitle.setVerifiedType(item.verifiedType)
            generalSubtitle.setTextOrHide(item.description)
        }
    }

    private inner class TopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_topic_tag_item, parent, false)) {
        private val topicTagView: TopicTagView = itemView.findViewById(R.id.search_result_topic_tag)
        private var topicTagItem: SearchResultItem? = null
        private var topicTagPosition: Int = 0

        init {
            itemView.setOnClickListener { handleClick(it) }
        }

        private fun handleClick(view: View?) {
            topicTagItem?.let {
                // Sends the row's inner result, not the SearchResultRow wrapper, along with the
                // position saved at bind.
                onItemClicked(topicTagPosition, it)
            }
        }

        fun bind(topicTagItem: SearchResultRow, position: Int) {
            topicTagItem.result.let {
                this.topicTagItem = it
                this.topicTagPosition = position
                topicTagView.setTopicText(it.title)
            }
        }
    }

    private inner class MoreItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_more_item, parent, false)) {
        private val moreText: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        private var moreItem: MoreResultsItem? = null
        private var moreItemPosition: Int = 0

        init {
            itemView.setOnClickListener { handleClick(it) }
        }

        private fun handleClick(view: View?) {
            moreItem?.let {
                // Prefers the holder's current adapter position, which follows inserts and
                // removals made since binding. It falls back to the bind-time position when the
                // holder currently has none.
                val position = if (adapterPosition != RecyclerView.NO_POSITION) adapterPosition else moreItemPosition
                // Expanded rows go to seeMoreSocial and, when extra is set, also to
                // onSocialMoreItemClicked. Collapsed rows go to seeMoreSearch with their category.
                // Both paths pass the same position.
                if (it.isExpanded) {
                    seeMoreSocial(it.moreResult, position)
                    if (it.extra != null) {
                        onSocialMoreItemClicked(it.extra)
                    }
                } else {
                    seeMoreSearch(it.category, it.moreResult, position)
                }
            }
        }

        fun bind(moreItem: MoreResultsItem, position: Int) {
            this.moreItem = moreItem
            this.moreItemPosition = position

            // Expanded rows show the title as is; collapsed ones wrap it in the see-more format
            // string.
            moreText.text = if (moreItem.isExpanded) {
                moreItem.title
            } else {
                StringUtils.format(itemView.context.resources.getString(R.string.see_more_results_for_xxx), moreItem.title)
            }
        }
    }

    /**
     * Shares the see-more layout and its text view id with MoreItemViewHolder, but a tap sends
     * only the category and no position.
     */
    private inner class NavigateMoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_more_item, parent, false)) {
        private val navigateText: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        private var navigateItem: CategoryHeaderItem? = null

        init {
            itemView.setOnClickListener { handleClick(it) }
        }

        private fun handleClick(view: View?) {
            navigateItem?.let {
                seeMoreNavigate(it.category)
            }
        }

        fun bind(moreItem: CategoryHeaderItem) {
            this.navigateItem = moreItem

            navigateText.text = StringUtils.format(itemView.context.resources.getString(R.string.see_more_results_for_xxx), moreItem.title)
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_magazine_item, parent, false)) {
        private val magazineImage: FLMediaView = itemView.findViewById(R.id.search_result_magazine_image_view)
        private val magazineTitle: TextView = itemView.findViewById(R.id.search_result_magazine_title_text)
        private val magazineAuthor: TextView = itemView.findViewById(R.id.search_result_magazine_author_text)
        private val magazineMetrics: TextView = itemView.findViewById(R.id.search_result_magazine_metrics_text)
        private var magazineResult: SearchResultItem? = null
        private var magazinePosition: Int = 0

        init {
            itemView.setOnClickListener { handleClick(it) }
        }

        private fun handleClick(view: View?) {
            magazineResult?.let {
                onItemClicked(magazinePosition, it)
            }
        }

        fun bind(magazineItem: TopResultItem, position: Int) {
            magazineItem.item.let {
                this.magazineResult = it
                this.magazinePosition = position

                // The load is started even when imageURL is null, unlike the general row, which
                // checks for a URL first.
                ImageLoader.newBuilder(itemView.context)
                        .placeholder(R.drawable.placeholder_magazine)
                        .load(it.imageURL)
                        .into(magazineImage)

                magazineTitle.text = it.title

                // An empty author is turned into null just like a missing one, so only a non-empty
                // name is formatted into the by-line string; otherwise setTextOrHide receives
                // null.
                magazineAuthor.setTextOrHide(it.magazineAuthor?.ifEmpty { null }?.let {
                    StringUtils.format(itemView.context.getString(R.string.add_to_magazine_by_xxx), it)
                })
                magazineMetrics.setTextOrHide(it.metricsDisplay)
            }
        }
    }

    private inner class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_results_story_item, parent, false)) {
        private val storyImage: FLMediaView = itemView.findViewById(R.id.search_result_story_image_view)
        private val storyTitle: TextView = itemView.findViewById(R.id.search_result_story_title_text)
        private val storyAttribution: TextView = itemView.findViewById(R.id.search_result_story_attribution_text)
        private var storyPostItem: PostItem<FeedItem>? = null
        private var storySection: Section? = null

        init {
            itemView.setOnClickListener { openStory(it) }
        }

        private fun openStory(view: View?) {
            // Opens only when both a post and a section have been bound, passing index 0 and the
            // fixed source "main_search".
            storyPostItem?.let { item -> storySection?.let { section -> SectionItemNavigator.openItem(item, section, 0, activity = itemView.getActivity(), shouldLog = true, sourceView = itemView, navFrom = "main_search") } }
        }

        private fun notifyReachEnd() {
            reachEndOfList()
        }

        fun bind(storyItem: SectionPostItem, position: Int) {
            // Stored before the post is read so the attribution built below can use it.
            this.storySection = storyItem.section

            storyItem.postItem.let {
                storyTitle.text = it.title
                // Only the first image is loaded. With no images the view is hidden, so a
                // recycled row never shows the previous story's picture.
                val firstImage = it.images?.firstOrNull()
                if (firstImage != null) {
                    storyImage.visibility = View.VISIBLE
                    ImageLoader.newBuilder(itemView.context)
                            .load(firstImage)
                            .into(storyImage)
                } else {
                    storyImage.visibility = View.GONE
                }

                // Must be set before the attribution is built, because that call reads legacyItem
                // through this field rather than through it.
                this.storyPostItem = it
                val textColor = getThemeValue(itemView.context, R.attr.textSecondary)
                // The attribution text is colored with the theme's textSecondary attribute.
                val attribution = AttributionTextBuilder.build(itemView.context, storySection, storyPostItem?.legacyItem, textColor, true, false, false)

                storyAttribution.setTextOrHide(attribution)
            }

            // The last item was bound: ask for the next page
            if (position == items.size - 1) {
                // Posting defers the callback until after the current bind and layout pass,
                // because the host may change the adapter's data in response and RecyclerView
                // rejects such changes while it is computing a layout. Only story rows run this
                // check, so a list ending in another row type never triggers it. Rebinding the
                // last story row, for example when scrolling back to it, calls it again.
                itemView.post { notifyReachEnd() }
            }
        }
    }
}
