/*
 * Shows the view history as a searchable, paged list below a search bar. Search text is
 * deduplicated into a state flow, and each new value replaces the Pager with one built on a fresh
 * paging source. The resulting PagingData is cached in the model's scope and submitted to the
 * adapter from the activity's lifecycle scope. Load-state changes drive the refresh spinner and
 * the empty state. When scrolling stops, the visible items are reported to the tracker the model
 * keeps for this section, and the end of the feed is flagged.
 */
package app.viewhistory

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import actions.SectionActionHandler
import actions.bindTo as bindTo2
import ads.SectionPresenter
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.AppStateHelper
import app.common.getDrawableOrThrow
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import app.resources.R.drawable as DrawableRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.EmptyStatePageView
import flipboard.gui.section.SectionTracker
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn

class ViewHistoryPresenter(
    activity: FlipboardActivity,
    section: Section,
    model: ViewHistoryModel,
    navFrom: String
) : SectionPresenter(section, model, navFrom) {
    private val database = ViewHistoryDatabase.instance
    private val items = ArrayList<FeedItem>()
    /**
     * Holds the last query sent to the flow. Incoming null text is normalized before the
     * comparison, so repeating the same text does not rebuild the pager.
     */
    private var searchQuery = ""
    /**
     * Starts at null, which the paging source treats as listing everything rather than searching.
     */
    private val searchQueryFlow = MutableStateFlow<String?>(null)
    private val searchBar = SearchActionBar(activity).apply {
        titleView.text = section.displayTitle
        onClickBack = { activity.finish() }
        clearButton.setOnClickListener(::onClearClicked)
        searchTextChangedCallback = ::handleSearch
        searchModeToggled = this@ViewHistoryPresenter::searchModeToggled
    }
    private val pageView = EmptyStatePageView(activity)
    private val recyclerWrapper = pageView.activePageRecyclerViewWrapper
    private val contentLayout = LinearLayout(activity).apply {
        setBackgroundColor(activity.getThemeValue(ColorRes.backgroundColor))
        orientation = LinearLayout.VERTICAL
        addView(searchBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        addView(pageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }
    /**
     * The predicate returns the last entity loaded so far. onScrollIdle checks whether that entity
     * is visible.
     */
    private val itemFilter = ViewHistoryItemFilter { adapter.snapshot().items.lastOrNull() }
    /**
     * Calls getAnchorView(), so contentLayout must already be initialized; it is, because it is
     * declared above this line.
     */
    private val actionHandler = SectionActionHandler(activity, null, section, null, model, null, getAnchorView(), null, "layout", null)
    private val dividerDecoration = DividerItemDecoration(activity, LinearLayoutManager.VERTICAL).apply {
        setDrawable(activity.getDrawableOrThrow(DrawableRes.listDivider))
    }
    private val linearLayoutManager = LinearLayoutManager(activity)
    private val listView: RecyclerView
    private val sectionTracker = SectionTracker(true)
    /**
     * Recomputed from the visible entities on every read, not from the items list.
     */
    override val feedItems: List<FeedItem>
        get() = adapter.getVisibleItems().map { it.validItem.legacyItem }

    private val adapter: ViewHistoryAdapter
    private val pagedItems: Flow<PagingData<ViewHistoryEntity>>

    override fun getAnchorView(): LinearLayout {
        return contentLayout
    }

    override fun getLayoutManager() = linearLayoutManager

    override fun getRecyclerView() = listView

    override fun createStateHolder() = sectionTracker

    override fun onScrollIdle() {
        val visibleItems = adapter.getVisibleItems()
        model.sectionStyles[section]?.updateVisibleItems(visibleItems.map { it.validItem.legacyItem }, section, model.selectedSectionId)
        // Marks the end of the feed once the last loaded entity is among those on screen.
        if (visibleItems.contains(itemFilter.predicate())) {
            model.sectionStyles[section]?.setReachedEndOfFeed(true)
        }
    }

    fun isSearchActive(): Boolean {
        return searchBar.collapseSearch()
    }

    override fun restoreState(bundle: Bundle?) {
        super.restoreState(bundle)
        // Resets the wrapper and normalizes the query, which changes nothing unless a query was
        // set. The spinner then shows until the load-state listener clears it.
        recyclerWrapper.reset()
        handleSearch(null)
        recyclerWrapper.swipeRefreshLayout.isRefreshing = true
        subscriptions.add(
            AppStateHelper.events.filter(::isLoggedOutEvent).doOnNext(::onAppStateEvent).bindTo2(listView).subscribe()
        )
    }

    private fun isLoggedOutEvent(navEvent: AppStateHelper.NavEvent): Boolean {
        return navEvent is AppStateHelper.NavEvent.LoggedOutEvent
    }

    private fun onAppStateEvent(appStateEvent: AppStateHelper.NavEvent) {
        // Section-viewed is submitted only while the tracker is paused.
        if (model.sectionStyles[section]?.isPaused == true) {
            model.sectionStyles[section]?.submitSectionViewed(this.section, this.navFrom)
        }
    }

    private fun onClearClicked(v: View) {
        val context = v.context
        // After the user confirms, only the empty state is shown; the paged list is not reloaded
        // here.
        ViewHistoryHelper.confirmClearHistory(context, database) { pageView.setEmptyState(true) }
    }

    private fun handleSearch(query: String?) {
        val searchQuery = query ?: ""
        // Typing "ab" and then sending "ab" again emits once, so no duplicate pager is built.
        if (searchQuery != this.searchQuery) {
            this.searchQuery = searchQuery
            searchQueryFlow.value = this.searchQuery
        }
    }

    private fun searchModeToggled(isSearchOpen: Boolean) {
        if (isSearchOpen) {
            sectionTracker.setFilter(UsageEvent.Filter.search_history)
        }
    }

    init {
        listView = recyclerWrapper.recyclerView
        adapter = ViewHistoryAdapter(actionHandler, linearLayoutManager, section)
        listView.layoutManager = linearLayoutManager
        listView.adapter = adapter
        listView.addItemDecoration(dividerDecoration)
        // flatMapLatest drops the previous pager's flow when the query changes. cachedIn keeps the
        // latest PagingData in the model's scope so that a new collector replays it. Pages hold 10
        // items.
        pagedItems = searchQueryFlow.flatMapLatest { query ->
            Pager(PagingConfig(10)) { ViewHistoryPagingSource(database.viewHistoryDao, query) }.flow
        }.cachedIn(model.viewModelScope)
        // The pull-to-refresh gesture is disabled, so only the code below and restoreState toggle
        // the spinner.
        recyclerWrapper.swipeRefreshLayout.isEnabled = false
        activity.lifecycleScope.launch {
            // collectLatest cancels an in-progress submitData when newer PagingData arrives.
            pagedItems.collectLatest { p: PagingData<ViewHistoryEntity> -> adapter.submitData(p) }
        }
        adapter.addLoadStateListener { combinedLoadStates: CombinedLoadStates ->
            if (combinedLoadStates.refresh is LoadState.Loading) {
                recyclerWrapper.swipeRefreshLayout.isRefreshing = true
            } else {
                recyclerWrapper.swipeRefreshLayout.isRefreshing = false
                pageView.setEmptyState(adapter.snapshot().items.isEmpty())
            }
        }
    }
}
