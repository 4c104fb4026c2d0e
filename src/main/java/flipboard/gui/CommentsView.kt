/*
 * Shows the commentary for a feed item in a RecyclerView, with an optional preview of the item
 * above the list. bindItem must run first because it sets the lateinit section, item and handler;
 * it then calls setupComments, which attaches an empty adapter and starts loadComments. The
 * fetched results replace the adapter contents on the main thread. The view also observes the
 * primary item: each commentary change gathers the newer comments from the item and its cross
 * posts, sorts them by date using the service's ordering, and may scroll to the new comment.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comments.item.CommentaryHandler
import app.comments.item.CommentsAdapter
import app.common.subscribeOnIo
import app.resources.R.id as IdRes
import io.reactivex.rxjava3.schedulers.Schedulers
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import rx.ActivityTransformers
import observers.SingleObserverAdapter

class CommentsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    val commentaryRecyclerView: RecyclerView by bindView(IdRes.commentary_recycler_view)
    val preview: SocialItemPreview by bindView(IdRes.commentary_preview)
    /**
     * Shown when a fetch is subscribed and hidden on success, on error, and after a commentary
     * change finishes.
     */
    val loadingIndicator: FLBusyView by bindView(IdRes.commentary_loading_indicator)

    private lateinit var section: Section
    private lateinit var item: FeedItem
    private var configService: ConfigService? = null
    private lateinit var commentaryHandler: CommentaryHandler
    private var adapter: CommentsAdapter? = null
    /**
     * Set by setupComments and consumed once by scrollToNewComment, which clears it after
     * scrolling.
     */
    private var scrollToTopPending = false

    /**
     * The edit-mode check keeps layout previews from reaching FlipboardManager. This manager is
     * created at construction but only attached in onFinishInflate.
     */
    private val layoutManager = if (!isInEditMode && FlipboardManager.instance.isTabletMode) {
        FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
    } else {
        LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    fun setPreviewClickListener(listener: OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun setupComments(scrollToTop: Boolean, uiSource: String?) {
        // The adapter is created only once, with an empty list, so the list exists before the
        // fetch returns; later calls only reload.
        if (commentaryRecyclerView.adapter == null) {
            adapter = CommentsAdapter(
                this, context, section,
                item, emptyList(),
                commentaryHandler, uiSource
            )
            commentaryRecyclerView.adapter = adapter
        }
        scrollToTopPending = scrollToTop
        loadComments(uiSource)
    }

    fun bindItem(section: Section, item: FeedItem, uiSource: String?, commentaryHandler: CommentaryHandler, loadFullPage: Boolean) {
        this.section = section
        // The view observes and loads commentary for the primary item, while the preview below is
        // given the item as passed in.
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler
        this.item.addObserver(this)
        // Items with social context, or reader items, use their own service's config; all others
        // use the "flipboard" config. compareByDate reads newestCommentsFirst from it.
        configService = if (this.item.hasSocialContext() || this.item.isGoogleReaderItem) {
            FlipboardManager.instance.getConfigService(this.item.service)
        } else {
            FlipboardManager.instance.getConfigService("flipboard")
        }
        if (loadFullPage && !item.isStatus) {
            preview.visibility = VISIBLE
            preview.setItem(item)
        } else {
            preview.visibility = GONE
        }
        setupComments(false, uiSource)
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Changes that arrive before setupComments has created an adapter are ignored.
        val adapter = adapter ?: return
        val feedItems = ArrayList<FeedItem>()
        feedItems.add(item)
        item.crossPosts?.let { feedItems.addAll(it) }

        // Read once on the main thread, so the background filter compares against a fixed value.
        val captionTimestamp = adapter.captionTimestamp

        // Flatten the item and its cross posts into their comments, keep the newer ones and sort them by date
        Observable.fromIterable(feedItems)
                .subscribeOnIo()
                .flatMap { getCommentaryOf(it) }
                .filter { isNewerComment(captionTimestamp, it) }
                .toSortedList { a, b -> compareByDate(a, b) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { scrollToNewComment(adapter) }
                .doAfterSuccess { hideLoadingIndicator() }
                .compose(ActivityTransformers.bindToLifecycle(this))
                .subscribe(SingleObserverAdapter())

        // Runs right away, before the asynchronous comment list below completes.
        adapter.refreshHeaderHolder()
    }

    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        commentaryRecyclerView.setLayoutManager(layoutManager)
    }

    fun loadComments(uiSource: String?) {
        // Fetch comments
        FlipboardManager.instance.flapClient.fetchCommentary(item)
                .subscribeOn(Schedulers.io())
                .map { results -> filterValidItems(results) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoadingIndicator() }
                .doOnSuccess { results -> updateAdapter(uiSource, results) }
                .doOnError { hideLoadingOnError() }
                .subscribe(SingleObserverAdapter())
    }

    private fun showLoadingIndicator() {
        loadingIndicator.visibility = VISIBLE
    }

    private fun hideLoadingIndicator() {
        loadingIndicator.visibility = GONE
    }

    private fun hideLoadingOnError() {
        hideLoadingIndicator()
    }

    // The first result is always kept; the others need both an item and commentary
    private fun filterValidItems(items: List<CommentaryResult.Item>): List<CommentaryResult.Item> {
        // Example: [A, B with a null item, C] keeps A and C. Index 0 is kept even when its fields
        // are null.
        return items.filterIndexed { index, item ->
            !(index != 0 && (item.item == null || item.commentary == null))
        }
    }

    private fun updateAdapter(uiSource: String?, results: List<CommentaryResult.Item>) {
        hideLoadingIndicator()

        adapter?.let {
            it.updateFeedItem(item, results, uiSource)
        } ?: kotlin.run {
            adapter = CommentsAdapter(
                this, context, section,
                item, results,
                commentaryHandler,
                uiSource
            )
        }
        commentaryRecyclerView.adapter = adapter
    }

    private fun scrollToNewComment(adapter: CommentsAdapter) {
        if (scrollToTopPending) {
            val itemToScrollTo = commentaryHandler.feedItem
            val index = if (itemToScrollTo != null) {
                adapter.indexOfFeedItem(itemToScrollTo)
            } else {
                // Without a target item, scrolls just past the comment index the adapter finds,
                // with a "not found" value of -1 mapped to 0 first. For example, -1 becomes 0 and
                // scrolls to position 1, and 3 scrolls to 4.
                adapter.findFlipboardCommentIndex().coerceAtLeast(0) + 1
            }
            commentaryRecyclerView.smoothScrollToPosition(index)
            scrollToTopPending = false
        }
    }

    private fun getCommentaryOf(item: FeedItem) =
            Observable.fromIterable(item.commentary.commentary)

    /**
     * Only real comments created after the caption timestamp count as new; other commentary kinds
     * are dropped.
     */
    private fun isNewerComment(captionTimestamp: Long, commentItem: Commentary) =
            commentItem.isComment && commentItem.dateCreated > captionTimestamp

    private fun compareByDate(item1: Commentary, item2: Commentary): Int {
        val dateDiff = item1.dateCreated - item2.dateCreated
        val invertSort = configService != null && configService!!.newestCommentsFirst
        // if invertSort is true, then always invert the sort (i.e. newest comments first)
        // if invertSort is false, then comments are already in the correct order (oldest comments first) so just sort by date (don't invert)
        return (if (dateDiff > 0) 1 else if (dateDiff == 0L) 0 else -1) * if (invertSort) -1 else 1
    }

    class CommentCache(val socialCardItem: FeedItem, val comment: CharSequence,
                       val commentItem: FeedItem?)

    companion object {
        @JvmStatic
        var commentCache: CommentCache? = null
    }
}
