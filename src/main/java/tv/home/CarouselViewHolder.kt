/*
 * Shows one carousel row as a horizontal list, and that list's own RecyclerView is the holder's
 * item view. bind copies a CarouselItem's videos into the shared items list and its section id
 * into sectionId. The inner CarouselAdapter reads that same list for its count and its bindings.
 * Every card reports the outer row type as its view type, so onCreateViewHolder gets back the
 * matching large or small layout. Each card's click goes to the listener with its video and the
 * row's current sectionId.
 */
package tv.home

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.FeedTextUtils
import app.common.setTextOrHide
import app.resources.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.tv.ContentAdapter
import flipboard.util.ImageLoader

/**
 * Showing horizontal scrolling list of content cards. List can be re-used by pass the container recycler view.
 */
internal class CarouselViewHolder(parent: ViewGroup, eventHandler: TvHomeView.Listener, private val viewType: ContentAdapter.Companion.RowType, recyclerView: RecyclerView = RecyclerView(parent.context)) : RowViewHolder(recyclerView) {

    private val eventHandler: TvHomeView.Listener = eventHandler
    private val adapter: CarouselAdapter = CarouselAdapter()
    private val items: MutableList<VideoItem<FeedItem>> = arrayListOf()
    private lateinit var sectionId: String
    /**
     * Resolved on first use, from getItemOffsets; the large row type gets the large dimension and
     * every other type gets the small one.
     */
    private val spacingLazy = lazy({
        itemView.context.resources.getDimensionPixelSize(if (viewType == ContentAdapter.Companion.RowType.ITEM_CAROUSEL_LARGE) R.dimen.tv_home_carousel_large_spacing else R.dimen.tv_home_carousel_small_spacing)
    })
    private val spacing: Int
        get() = spacingLazy.value

    init {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@CarouselViewHolder.adapter
            // Pads only the ends: the first card gets spacing on its left, the last card on its
            // right, and middle cards get nothing. With a single card, index 0 is both first and
            // last, and isFirst wins, so that card gets only left spacing.
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val isFirst = parent.getChildAdapterPosition(view) == 0
                    val isLast = parent.getChildAdapterPosition(view) == items.lastIndex
                    when {
                        isFirst -> outRect.set(spacing, 0, 0, 0)
                        isLast -> outRect.set(0, 0, spacing, 0)
                    }
                }
            })
        }
    }

    /**
     * Replaces the list's contents rather than the list itself, because the adapter reads this
     * same items instance. sectionId is set only here, so cards must not be clicked before the
     * first bind.
     */
    override fun bind(item: RowItem) {
        val carouselItem = item as CarouselItem
        items.clear()
        items.addAll(carouselItem.items)
        adapter.notifyDataSetChanged()
        sectionId = carouselItem.sectionId
    }

    /**
     * Maps the row type to a card layout; any type other than the large or small carousel throws.
     */
    fun createViewHolder(viewType: ContentAdapter.Companion.RowType,  parent: ViewGroup): CarouselItemViewHolder {
        val layoutId = when(viewType) {
            ContentAdapter.Companion.RowType.ITEM_CAROUSEL_LARGE -> R.layout.tv_home_carousel_large
            ContentAdapter.Companion.RowType.ITEM_CAROUSEL_SMALL -> R.layout.tv_home_carousel_small
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }

        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return CarouselItemViewHolder(view)
    }

    internal inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: FLMediaView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_image)
        private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_title)
        private val durationView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_duration)
        private val publisherView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_title)
        private val publisherImageView: FLMediaView?
        private val publisherTitleView: TextView?
        lateinit private var videoItem: VideoItem<FeedItem>

        init {
            itemView.setOnClickListener { view -> onItemClick(view) }

            // Identify viewType by matching that views exist in viewhodler
            publisherImageView = itemView.findViewById<FLMediaView?>(R.id.flipboard_tv_home_item_carousel_publisher_image)
            publisherTitleView = itemView.findViewById<TextView?>(R.id.flipboard_tv_home_item_carousel_time)
        }

        /**
         * Fills one card; the optional views the layout lacks stay null and are skipped.
         */
        fun bind(item: VideoItem<FeedItem>) {
            videoItem = item

            ImageLoader.from(itemView.context)
                    .load(item.image)
                    .into(imageView)

            titleView.text = item.title
            publisherView.text = item.authorSectionLink?.title

            // The duration is taken as seconds by formatElapsedTime, so 125 becomes "02:05"; a
            // missing duration gives null and hides the view.
            val durationString = item.duration?.toLong()?.let {
                DateUtils.formatElapsedTime(it)
            }

            if (durationString.isNullOrBlank()) {
                durationView.visibility = View.GONE
            } else {
                durationView.visibility = View.VISIBLE
                durationView.text = durationString
            }

            // Shown with a circular crop only when the author link has an image, and hidden
            // otherwise.
            publisherImageView?.let {
                if (item.authorSectionLink?.image != null) {
                    it.visibility = View.VISIBLE
                    ImageLoader.from(itemView.context)
                            .circleCrop()
                            .load(item.authorSectionLink?.image)
                            .into(it)
                } else {
                    it.visibility = View.GONE
                }
            }

            // Shows the time-ago text for dateCreated, passing null when the item has no creation
            // date.
            publisherTitleView?.let {
                val timeAgo = videoItem.dateCreated?.let {
                    FeedTextUtils.getTimeAgo(it.toLong(), itemView.context, false)
                }
                it.setTextOrHide(timeAgo)
            }
        }

        /**
         * Reads the outer holder's sectionId at click time, so the id is whatever the last bind
         * set.
         */
        private fun onItemClick(view: View) {
            eventHandler.onItemClick(videoItem, sectionId, view)
        }
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {

        override fun onBindViewHolder(holder: CarouselViewHolder.CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * The second argument is the view type from getItemViewType, not a position; it is turned
         * back into a RowType by its ordinal.
         */
        override fun onCreateViewHolder(parent: ViewGroup, position: Int): CarouselItemViewHolder {
            val rowType = ContentAdapter.Companion.RowType.values()[position]
            return when(rowType) {
                ContentAdapter.Companion.RowType.ITEM_CAROUSEL_LARGE,
                ContentAdapter.Companion.RowType.ITEM_CAROUSEL_SMALL -> createViewHolder(rowType, parent)
                else -> throw IllegalArgumentException("View type ($position) is not recognized!")
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Every card in one carousel uses the outer row type, so all cards share one layout.
         */
        override fun getItemViewType(position: Int): Int {
            return viewType.ordinal
        }
    }
}
