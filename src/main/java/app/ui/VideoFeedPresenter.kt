/*
 * Builds a vertical RecyclerView of playable videos from a section and keeps it in step with that
 * section's item events. start subscribes to the section's event bus and fills the list, from
 * cached items when there are any or otherwise by asking the section to refresh. updateCurrentItem
 * rebuilds the list around a newly chosen video, and stop ends the subscription. Item events
 * either append videos one by one or trigger a full rebuild, and a nested decoration draws
 * dividers between rows.
 */
package app.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.SectionActionHandler
import actions.VideoPostUsage
import actions.bindTo
import app.common.StringUtils
import app.common.getThemeValue
import app.common.nullIfBlank
import app.common.observeOnMainThread
import app.resources.R.attr as ColorRes
import app.resources.R.dimen as DimenRes
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.ConfigManager
import flipboard.service.FeedSectionUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable

class VideoFeedPresenter(private val activity: FlipboardActivity, private val originSection: Section, private val navSection: Section?, private val navFrom: String, private var currentItem: FeedItem?) {
    private var subscription: Disposable? = null
    /**
     * The nav section wins when given; the origin section is still used for usage reporting on
     * clicks.
     */
    private val section = navSection ?: originSection
    val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(activity.getThemeValue(ColorRes.background_color))
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        addItemDecoration(ItemDividerDecoration())
    }
    private val actionHandler = SectionActionHandler(activity, null, section, null, null, null, recyclerView, null, "media_player", null)
    private val adapter = VideoFeedAdapter(actionHandler, this::onClickVideo)

    init {
        recyclerView.adapter = adapter
    }

    private fun onClickVideo(item: ValidItem<FeedItem>) {
        VideoPostUsage.openVideo(activity, originSection.remoteId, navSection?.remoteId, item.id, item.legacyItem, item.legacyItem.videoUrl, navFrom, true, true,
            UsageEvent.PlaybackStartMethodData.item.name)
    }

    /**
     * Only two event kinds act: a loaded item with isEndFlag set is appended video by video, and
     * an end marker without it rebuilds the list from section.items.
     */
    private fun onSectionEvent(event: Section.ItemUpdate) {
        if (event is Section.ItemUpdate.ItemLoaded) {
            if (event.isEndFlag) {
                val item = event.item

                if (!section.isItemHidden(item)) {
                    if (item != currentItem) {
                        // A grouped item contributes each of its children; a plain item stands for
                        // itself.
                        for (feedItem in item.items ?: listOf(item)) {
                            val video = getPlayableVideo(feedItem) ?: continue

                            adapter.addItem(video)
                        }
                    }
                }
            }
        } else if (event is Section.ItemUpdate.EndMarker) {
            if (!event.isEndFlag) {
                populateVideos()
            }
        }
    }

    private fun populateVideos() {
        val items = ArrayList<FeedItem>()
        for (item in section.items) {
            items.addAll(item.items ?: listOf(item))
        }

        // indexOf returns -1 for a null or absent current item, so the start is 0 and every item
        // is taken. With the current item at index 3 of 10, indexes 4 to 9 remain.
        val afterCurrent = items.subList(items.indexOf(currentItem) + 1, items.size)
        val videos = ArrayList<VideoUrlItem<FeedItem>>()
        for (item in afterCurrent) {
            val video = if (!section.isItemHidden(item)) getPlayableVideo(item) else null

            if (video == null) {
                continue
            }

            videos.add(video)
        }

        val displayTitle = section.displayTitle?.nullIfBlank()
        // A blank or missing display title falls back to the generic more-videos string.
        val title = (if (displayTitle != null) StringUtils.format(activity.getString(StringRes.more_videos_from_section), displayTitle) else null)
            ?: activity.getString(StringRes.more_videos)
        adapter.updateItems(currentItem, videos, title)
    }

    private fun getPlayableVideo(item: FeedItem): VideoUrlItem<FeedItem>? {
        val videoItem = item.toVideoItem(false) as? VideoUrlItem<FeedItem> ?: return null
        val path = Uri.parse(videoItem.videoUrl)?.path ?: return null
        // The extension check below is a substring test anywhere in the path, not only at its end.
        val isYoutube = videoItem.sourceDomain == "youtube.com"

        // Only non-YouTube links whose path matches an allowed video file extension are kept
        return if (!isYoutube && ConfigManager.getConfig().allowedVideoFileExtensions.any { path.contains(it) }) videoItem else null
    }

    /**
     * With no items yet, only a refresh is requested, and the list is filled later from
     * onSectionEvent.
     */
    private fun refreshList() {
        if (section.items.isNotEmpty()) {
            populateVideos()
        } else {
            FeedSectionUpdater.refreshSection(section, false, false)
        }
    }

    /**
     * Subscribing before refreshList lets events emitted during that refresh reach onSectionEvent.
     */
    fun start() {
        subscription = section.itemEventBus.events().observeOnMainThread().doOnNext(this::onSectionEvent).bindTo(recyclerView).subscribeWith(ObserverAdapter<Section.ItemUpdate>())

        refreshList()
    }

    fun stop() {
        subscription?.dispose()
    }

    fun updateCurrentItem(item: FeedItem?) {
        currentItem = item

        refreshList()
        // Scrolling to position 0 brings the current video's info row, or the header, back to the
        // top.
        recyclerView.scrollToPosition(0)
    }

    inner class ItemDividerDecoration : RecyclerView.ItemDecoration() {
        private val sectionSpacing = activity.resources.getDimensionPixelSize(DimenRes.item_spacing)
        private val dividerPaint = Paint().apply {
            color = activity.getThemeValue(ColorRes.divider_color)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)

            // Indexed assignment calls Rect.set(left, top, right, bottom). Every row except the
            // first gets a top gap of sectionSpacing.
            outRect[0, if (position == 0) 0 else sectionSpacing, 0] = 0
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount

            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                // Positions above 0 skip the first row and any child with no adapter position
                // (-1). The bar fills the gap above the child's top margin: for example, top 100,
                // margin 4 and spacing 8 give y 88 to 96.
                if (parent.getChildAdapterPosition(child) > 0) {
                    canvas.drawRect(0f, child.top - sectionSpacing - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat(),
                        parent.width.toFloat(), child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat(), dividerPaint)
                }
            }
        }
    }
}
