/*
 * Builds a search screen: it inflates a layout, sends debounced typeahead requests as the user
 * types, and on submit runs a section search whose categories fill a tabbed result pager. A
 * ViewFlipper switches between suggestions, typeahead, loading and result pages, and PageState
 * indices match the order those pages are added in init. Selecting a tab starts lazy loads: the
 * social tab runs one full search per result set, the story tab subscribes to a section's item
 * events, and profile, topic and magazine tabs page in more results. The flags canSearchSocial,
 * articleLoadPending, sectionId and currentSection are reset by clearResults before each new
 * result set, and they stop a load from being repeated. Each request reports its timing and a perf
 * trace to SearchTracker.
 */
package flipboard.gui.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.perf.metrics.Trace
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionNavigator
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.toValidItem
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.getConfigSetting
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import actions.bindTo as bindTo2
import observers.ObserverAdapter
import observers.SingleObserverAdapter
import perf.PerfTrace
import res.R
import app.search.CategoryHeaderItem
import app.search.EmptyItem
import app.search.FooterItem
import app.search.HeaderItem
import app.search.LoadingItem
import app.search.MoreResultsItem
import app.search.ResultItem
import app.search.SearchListItem
import app.search.SearchPagerAdapter
import app.search.SearchResultRow
import app.search.SearchSuggestionsView
import app.search.SearchTracker
import app.search.SectionPostItem
import app.search.TopResultItem
import app.search.TypeaheadView
import com.google.gson.reflect.TypeToken
import app.common.ColorUtils
import app.common.StringUtils
import app.common.ViewUtils
import app.common.getThemeValue
import app.common.observeOnMainThread

/**
 * A non-empty query starts a search during construction. When sectionCallback is non-null, tapped
 * results are handed to it instead of being navigated to, and story results are placed in their
 * own tab instead of being loaded through a section.
 */
class SearchView2 constructor(
        // base components
        private val activity: FlipboardActivity,
        query: String?,
        showBackIcon: Boolean,
        private val sectionCallback: ((Section) -> Unit)?
) {
    /**
     * Each index must equal the position of the matching child added to resultFlipper in init:
     * suggestions, typeahead, loading, then the result tabs.
     */
    private enum class PageState(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3)
    }

    /**
     * Inflated in init with no parent, so the caller must attach it.
     */
    val contentView: View

    // UI binding
    private val searchInput: FLSearchEditText
    private val spinner: ProgressBar
    private val backButton: ImageButton
    private val resultFlipper: ViewFlipper
    private val suggestionsAdapter: SearchSuggestionsView
    private val historyAdapter: TypeaheadView
    private val loadingView: View
    private val resultsAdapter: SearchPagerAdapter
    private val resultTabView: View
    private val resultPager: ViewPager

    // state fields
    private var currentQuery: String = ""
    /**
     * Reset by every non-empty performSearch. handleOnItemClicked measures the elapsed time from
     * it.
     */
    private var searchStartMillis: Long = System.currentTimeMillis()
    /**
     * Becomes false only after a social fetch succeeds. clearResults and a failed fetch set it
     * back to true, so the next selection of the social tab fetches again.
     */
    private var canSearchSocial = true
    /**
     * Stays true after a story load only if that load ended in ErrorLoaded with no items, so
     * selecting the story tab again retries.
     */
    private var articleLoadPending = true
    /**
     * Holds the last query seen by either performSearch or onTextChanged. A typeahead request is
     * skipped while the trimmed input still equals it.
     */
    private var lastSearchQuery: String = ""
    /**
     * Set when performSearch writes the input itself, so that onTextChanged ignores the one
     * emission this causes instead of starting a typeahead request.
     */
    private var skipTextChange = false
    private var searchDisposable: Disposable? = null
    /**
     * Remote id of the first story result. It is set only when story results are not placed in the
     * tab directly, and fetchArticleResults loads this section.
     */
    private var sectionId: String? = null
    /**
     * The section that feeds the story tab. reachEndOfList asks it to load more.
     */
    private var currentSection: Section? = null
    /**
     * Largest category list size seen so far. clearResults does not reset it, so it only grows
     * across searches. loadMoreForItem pages only while the last row index is at most this value.
     */
    private var maxResultCount = 0
    /**
     * Start time of the most recent story request. Story tracking measures elapsed time from it.
     */
    private var articleSearchStartMillis: Long = 0
    /**
     * Assigned in reachEndOfList. It is read when a story event carries the end flag.
     */
    private lateinit var articleSearchTrace: Trace
    /**
     * Social items keyed by subcategory title, from the latest full search. seeMoreSocial removes
     * an entry when it expands it, so each group expands only once.
     */
    private var socialResults: MutableMap<String, List<SearchListItem>> = mutableMapOf()

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)

        searchInput = contentView.findViewById(R.id.search_view_input);
        spinner = contentView.findViewById(R.id.search_view_spinner);
        backButton = contentView.findViewById(R.id.search_view_back_button)
        resultFlipper = contentView.findViewById(R.id.search_view_result_view_flipper)

        // Both views receive performSearch, so tapping a suggestion or history row runs a full
        // search.
        suggestionsAdapter = SearchSuggestionsView(activity, ::performSearch)
        historyAdapter = TypeaheadView(activity, ::performSearch)

        loadingView = LayoutInflater.from(activity).inflate(R.layout.search_loading_view, null)
        loadingView.findViewById<FLBusyView>(R.id.search_loading_busy_view).indeterminateDrawable.colorFilter = ColorUtils.getColorFilterForRes(activity, R.color.search_progress_tint)
        loadingView.visibility = View.GONE

        // Adapter rows call back into these methods to fetch more results, jump to a tab, expand a
        // social group, report clicks and page at the end of the story list.
        resultsAdapter = SearchPagerAdapter(
                activity,
                ::seeMoreSearch,
                ::seeMoreNavigate,
                ::seeMoreSocial,
                ::handleOnItemClicked,
                ::handleOnSocialMoreItemClicked,
                ::reachEndOfList
        )

        resultTabView = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)
        resultPager = resultTabView.findViewById(R.id.search_result_view_pager);
        resultPager.adapter = resultsAdapter;
        resultTabView.findViewById<TabLayout>(R.id.search_result_tab_layout).setupWithViewPager(resultPager)
        // Fills every tab with a LoadingItem placeholder before any search has run.
        clearResults()

        resultPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Dispatch is by page name. Social and story have their own lazy fetches, while
                // profile, topic and magazine page through loadMoreForItem. Any other page is only
                // tracked.
                when (resultsAdapter.getPageName(position)) {
                    "social" -> fetchSocialResults(position)
                    "story" -> fetchArticleResults(position)
                    "profile" -> loadMoreForItem(position)
                    "topic" -> loadMoreForItem(position)
                    "magazine" -> loadMoreForItem(position)
                }
                // The type comes from the page title; for example, a title of "Topics" gives
                // "tap_topics".
                SearchTracker.trackInteract(
                        searchTerm = getQueryText(),
                        userInput = currentQuery,
                        type = resultsAdapter.getPageTitle(position).toString().toLowerCase().let { "tap_$it" }
                )
            }

            override fun onPageScrollStateChanged(state: Int) {
                // NO OP
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // NO OP
            }
        })

        with(spinner) { indeterminateDrawable.colorFilter = ColorUtils.getColorFilterForRes(activity, R.color.search_progress_tint) }

        // The click listener is attached only when showBackIcon is false, and clicking then
        // finishes the activity.
        with(backButton) {
            colorFilter = ColorUtils.getColorFilter(activity.getThemeValue(R.attr.search_back_button_tint))
            if (showBackIcon) {
                setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.typeahead_back_arrow))
            } else {
                setOnClickListener(::onBackClicked)
            }
        }

        with(searchInput) {
            requestFocus()
            ViewUtils.showKeyboard(activity, searchInput, 0)
        }

        // The order of addView sets the child indices that PageState relies on.
        with(resultFlipper) {
            addView(suggestionsAdapter.recyclerView)
            addView(historyAdapter.typeaheadView)
            addView(loadingView)
            addView(resultTabView)
            showState(PageState.SUGGESTIONS)
        }

        // The 250 ms debounce turns a burst of typing into one call. switchMap drops the previous
        // typeahead stream when new text arrives. onTextChanged returns an empty Observable except
        // when it makes an autosuggest request.
        with(searchInput) {
            textChanges()
                    .debounce(250, TimeUnit.MILLISECONDS)
                    .observeOnMainThread()
                    .switchMap(::onTextChanged)
                    .subscribe(ObserverAdapter())

            setOnKeyListener(::onSearchKey)
        }

        SearchTracker.trackEnterBar()

        // A non-empty initial query is searched trimmed. performSearch then replaces currentQuery
        // with the trimmed text of the input.
        query?.let {
            if (it.isNotEmpty()) {
                currentQuery = it
                performSearch(it.trim(), "main_search")
            }
        }
    }

    private fun getQueryText(): String {
        return searchInput.text.toString()
    }

    /**
     * Does nothing when the flipper already shows the target page.
     */
    private fun showState(targetIndex: PageState) {
        if (resultFlipper.displayedChild != targetIndex.index) {
            resultFlipper.displayedChild = targetIndex.index
        }
    }

    /**
     * getPageIndex returns -1 when no tab exists for the category, and then the pager stays where
     * it is.
     */
    private fun seeMoreNavigate(categoryId: String) {
        val selectedIndex = resultsAdapter.getPageIndex(categoryId);
        if (selectedIndex != -1) {
            resultPager.setCurrentItem(selectedIndex)
        }
    }

    /**
     * Disposes the story subscription, restores the one-shot flags and puts a LoadingItem
     * placeholder in every tab. The placeholder is pushed to a tab's adapter only if that adapter
     * exists.
     */
    private fun clearResults() {
        searchDisposable?.dispose()
        searchDisposable = null
        sectionId = null
        currentSection = null
        canSearchSocial = true
        articleLoadPending = true
        for (i in 0 until resultsAdapter.count) {
            val tab: MutableList<SearchListItem> = mutableListOf(LoadingItem())
            resultsAdapter.pages[i] = tab
            resultsAdapter.getAdapter(i)?.updateItems(tab)
        }
    }

    /**
     * lastSearchQuery is recorded even for an empty query, so typeahead will not fire again for
     * that same text. An empty query stops right after that.
     */
    private fun performSearch(query: String, navFrom: String) {
        ViewUtils.hideKeyboard(activity)
        lastSearchQuery = query;

        if (query.isEmpty()) return;

        val startMillis = System.currentTimeMillis()
        searchStartMillis = startMillis
        val trace = startSearchTrace()

        // Captures the user's own text before setText below may replace it. It is reported as
        // userInput in tracking.
        currentQuery = searchInput.text.toString().trim()

        // The comparison ignores case. For example, if the user typed "cat" and tapped the
        // suggestion "Cats", the input is replaced and skipTextChange suppresses the typeahead
        // request that replacement would cause.
        if (query.toLowerCase() != searchInput.text.toString().trim().toLowerCase()) {
            skipTextChange = true
            searchInput.setText(query)
        }

        showState(PageState.LOADING)
        loadingView.visibility = View.VISIBLE

        val flapClient = FlipboardManager.instance.flapClient
        // Results are handled on the main thread. On error, the error panel is shown and tracking
        // records zero results with a failure flag.
        flapClient.sectionSearch(query).observeOnMainThread()
                .doOnNext { sectionResults ->
                    val elapsedMs = System.currentTimeMillis() - startMillis
                    showSearchResults(query, currentQuery, elapsedMs, navFrom, sectionResults, trace)
                    showState(PageState.SEARCH_RESULTS)
                }
                .doOnError {
                    showSearchError()
                    val elapsedMs = System.currentTimeMillis() - startMillis
                    SearchTracker.trackReceiveResults(query, currentQuery, 0, "initial_search", 0, navFrom, elapsedMs, 0, trace)
                }
                .doFinally {
                    // On error the flipper is still on the loading page, so it falls back to
                    // suggestions. After success it has already moved to the results page.
                    loadingView.visibility = View.GONE
                    if (resultFlipper.displayedChild == PageState.LOADING.index) {
                        showState(PageState.SUGGESTIONS)
                    }
                }
                .subscribe(ObserverAdapter());

        // The query is saved right away, whether or not the request succeeds.
        saveRecentSearch(query)
    }

    private fun showSearchResults(query: String, currentQuery: String, elapsedMs: Long, navFrom: String, categoryResults: List<SearchResultCategory>?, trace: Trace) {
        val queryTimeType = "initial_search"
        val isSuccess = 1
        when {
            query.contains("@") -> {
                resultPager.setCurrentItem(resultsAdapter.getPageIndex("profile"), true)
            }
            query.contains("#") -> {
                resultPager.setCurrentItem(resultsAdapter.getPageIndex("topic"), true)
            }
            else -> {
                resultPager.setCurrentItem(0, true)
            }
        }

        for (i in 0 until resultPager.childCount) {
            // The cast assumes every pager child is a RecyclerView.
            val tab = resultPager.getChildAt(i) as RecyclerView
            tab.scrollToPosition(0)
        }

        // Also clears sectionId; it is set again below if a story category arrives.
        clearResults()

        var resultCount = 0
        var isTopResultViewVisible = 0;
        if (!categoryResults.isNullOrEmpty()) {
            val trendingTab = arrayListOf<SearchListItem>();
            // Drops the story category when the config setting disables story search.
            val searchItem = if (!getConfigSetting().enableStorySearch) categoryResults.filter { item ->
                item.category != "story"
            } else {
                categoryResults
            }

            // The first item of the "top_result" category is held until a category whose label
            // matches its feedType comes up. It is then put at the head of that category's list
            // and cleared. If no such category comes up, the block after the loop shows it alone
            // in its tab.
            var topResultItem: SearchResultItem? = null
            searchItem.forEach { category ->
                if (category.category == "top_result") {
                    isTopResultViewVisible = 1
                    topResultItem = category.searchResultItems.firstOrNull()
                }

                val tabFeed = buildCategoryItems(category)

                topResultItem?.let { item ->
                    if (SearchTracker.feedTypeLabels[item.feedType] == category.category) {
                        tabFeed.add(0, toListItem(item))
                        topResultItem = null
                    }
                }

                // Each non-empty category adds a header plus its items to the combined first tab.
                // For example, 4 items with more results available add 4 to resultCount, and the
                // extra link adds 1 more.
                if (!tabFeed.isNullOrEmpty()) {
                    maxResultCount = kotlin.math.max(maxResultCount, tabFeed.size)
                    val tabIndex = resultsAdapter.getPageIndex(category.category.orEmpty())
                    val isTabItem = tabIndex != -1;

                    trendingTab.add(HeaderItem(category.categoryTitle.orEmpty(), false))
                    trendingTab += tabFeed
                    resultCount += tabFeed.size

                    // If the category has its own tab, the combined list links to it with a
                    // CategoryHeaderItem. Otherwise it gets an inline MoreResultsItem that pages
                    // in place.
                    if (category.moreResult != null) {
                        trendingTab += if (isTabItem) {
                            CategoryHeaderItem(category.category.orEmpty(), category.categoryTitle.orEmpty())
                        } else {
                            MoreResultsItem(category.category.orEmpty(), category.categoryTitle.orEmpty(), category.moreResult, false)
                        }
                        resultCount += 1
                    }

                    // A category with its own tab gets its items plus a trailing MoreResultsItem.
                    // The exception is story with no sectionCallback: there the first result's
                    // remoteid is kept for a lazy section load. Index 0 exists because tabFeed is
                    // non-empty, which needs at least one titled item.
                    if (isTabItem) {
                        if (sectionCallback != null || category.category != SearchResultItem.FEED_TYPE_STORY) {
                            category.moreResult?.let {
                                tabFeed.add(MoreResultsItem(
                                        category.category.orEmpty(),
                                        category.categoryTitle.orEmpty(),
                                        category.moreResult,
                                        false)
                                )
                            }
                            setTabItems(tabIndex, tabFeed)
                        } else {
                            sectionId = category.searchResultItems[0].remoteid.toString()
                        }
                    }
                }
            }

            // Fallback for a top result that matched no category in the loop. It becomes the only
            // row of the tab its feedType label names, if that tab exists.
            topResultItem?.let { result ->
                val tabLabel = SearchTracker.feedTypeLabels[result.feedType]
                if (tabLabel != null) {
                    val tabIndex = resultsAdapter.getPageIndex(tabLabel)
                    if (tabIndex != -1) {
                        setTabItems(tabIndex, listOf(toListItem(result)))
                    }
                }
            }

            // Tab 0 always holds the combined list of every category.
            setTabItems(0, trendingTab)
        }

        resultsAdapter.notifyDataSetChanged()
        // isTopResultViewVisible is 1 only when a "top_result" category was present.
        SearchTracker.trackReceiveResults(query, currentQuery, resultCount, queryTimeType, isTopResultViewVisible, navFrom, elapsedMs, isSuccess, trace)
    }

    /**
     * Items with a null or empty title are dropped. The list is mutable so that callers can
     * prepend a top result or append a MoreResultsItem.
     */
    private fun buildCategoryItems(categoryResult: SearchResultCategory): MutableList<SearchListItem> =
            categoryResult.searchResultItems.filter { item -> !item?.title.isNullOrEmpty() }
                    .map(::toListItem).let { mutableListOf<SearchListItem>().apply { addAll(it) } }

    /**
     * Magazines become TopResultItem, topics become SearchResultRow and every other feed type
     * becomes ResultItem.
     */
    private fun toListItem(result: SearchResultItem): SearchListItem {
        return when (result.feedType) {
            SearchResultItem.FEED_TYPE_MAGAZINE -> TopResultItem(result)
            SearchResultItem.FEED_TYPE_TOPIC -> SearchResultRow(result)
            else -> ResultItem(result)
        }
    }

    /**
     * The adapter replaces the row at pageIndex, normally the "more" row, with the new items. Its
     * returned list is stored in pages so that both stay in step. Nothing happens if the tab has
     * no adapter yet.
     */
    private fun updateTabItems(itemsToShow: List<SearchListItem>, tabIndex: Int, pageIndex: Int) {
        val adapter = resultsAdapter.getAdapter(tabIndex) ?: return
        val newTab = adapter.replaceItemWithMore(itemsToShow, pageIndex)
        resultsAdapter.pages[tabIndex] = newTab
    }

    /**
     * The page list is stored even when the tab has no adapter yet.
     */
    private fun setTabItems(tabIndex: Int, result: List<SearchListItem>) {
        resultsAdapter.pages[tabIndex] = result
        resultsAdapter.getAdapter(tabIndex)?.updateItems(result)
    }

    /**
     * Returns the stream used by switchMap. One emission is skipped after a programmatic setText,
     * and unchanged text does nothing. Empty text shows the suggestions page. Non-empty text
     * requests autosuggest results: errors are swallowed, and any response is published to
     * SearchTracker's state subject before the typeahead page is shown.
     */
    private fun onTextChanged(source: CharSequence): Observable<SectionSearchResponse> {
        val query = source.toString().trim()
        if (skipTextChange) {
            skipTextChange = false
            return Observable.empty<SectionSearchResponse>()
        }

        if (query != lastSearchQuery) {
            lastSearchQuery = query

            if (query.isNotEmpty()) {
                var needUpdateTypeaheadResults = true
                spinner.visibility = View.VISIBLE
                return FlipboardManager.instance.flapClient.sectionSearchByType(query, "autosuggest")
                        .observeOnMainThread()
                        .onErrorResumeNext { Observable.empty<SectionSearchResponse>() }
                        .doOnNext {
                            SearchTracker.stateSubjectValue.onNext(SearchTracker.SearchState.ResultsState(it.searchResultItems, query))
                            showState(PageState.TYPEAHEAD)
                            needUpdateTypeaheadResults = false
                        }
                        .doOnComplete {
                            // Runs when the stream finishes without emitting, including after a
                            // swallowed error. An empty result is then published, so the typeahead
                            // page shows the new query with no rows.
                            if (needUpdateTypeaheadResults) {
                                SearchTracker.stateSubjectValue.onNext(SearchTracker.SearchState.ResultsState(emptyList(), query))
                                showState(PageState.TYPEAHEAD)
                            }
                            spinner.visibility = View.GONE
                        }
            } else {
                showState(PageState.SUGGESTIONS)
            }
        }

        return Observable.empty<SectionSearchResponse>()
    }

    /**
     * Only ACTION_DOWN of Enter searches, so one key press searches once. Returning false lets
     * default key handling continue.
     */
    private fun onSearchKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    val query = searchInput.text.toString().trim()
                    performSearch(query, "main_search")
                }
            }
        }
        return false;
    }

    private fun onBackClicked(v: View) {
        activity.finish()
    }

    /**
     * Keeps up to five lowercased queries, newest first, as a JSON list in global prefs. For
     * example, [a,b,c,d,e] plus "f" becomes [f,a,b,c,d], while [a,b,c,d,e] plus "c" becomes
     * [c,a,b,d,e].
     */
    private fun saveRecentSearch(query: String) {
        val q = query.toLowerCase()
        var queries = mutableListOf<String>()
        GlobalPrefs.getGlobalSharedPrefs().getString("recent_search_suggestions", null)?.let { json ->
            if (json.isBlank().not()) {
                queries = JsonUtils.fromJsonList(json, object : TypeToken<List<String>>() {}).toMutableList()
            }
        }

        if (queries.isNotEmpty()) {
            if (queries.contains(q)) {
                queries.remove(q)
            } else if (queries.size == 5) {
                queries.removeAt(4)
            }
        }

        queries.add(0, q)

        with(GlobalPrefs.getGlobalSharedPrefs()) {
            edit().putString("recent_search_suggestions", JsonUtils.toJson(queries)).apply()
        }

        // Publishes LoadingState to SearchTracker's state subject after saving.
        SearchTracker.stateSubjectValue.onNext(SearchTracker.SearchState.LoadingState())
    }

    /**
     * Acts only while the story tab is on screen and the section's isEphemeralSet is false. It
     * appends an EmptyItem row, which the next story flush replaces, then asks the section to load
     * more and restarts the timer and trace for that request.
     */
    private fun reachEndOfList() {
        val section = currentSection ?: return
        val selectedIndex = resultsAdapter.getPageIndex("story")
        if (resultPager.currentItem == selectedIndex && section.isEphemeralSet.not()) {
            with(resultsAdapter.getAdapter(selectedIndex)) {
                if (this != null) {
                    val newTab = appendItems(listOf(EmptyItem()))
                    resultsAdapter.pages[selectedIndex] = newTab
                }
            }

            FeedSectionUpdater.loadMore(section, false)
            articleSearchStartMillis = System.currentTimeMillis()
            articleSearchTrace = startSearchTrace()
        }
    }

    /**
     * A category without its own tab maps to tab 0. The lowercased input text is sent with the
     * more-result id. The first returned category replaces the row at pageIndex, with a new "more"
     * row when still more remain. The tracked count includes items that were dropped for lacking a
     * title.
     */
    private fun seeMoreSearch(category: String, moreResultId: String, pageIndex: Int) {
        val currentTab = resultsAdapter.getPageIndex(category).let {
            if (it == -1) 0 else it
        }
        val startMillis = System.currentTimeMillis()
        val trace = startSearchTrace()

        val flapClient = FlipboardManager.instance.flapClient
        flapClient.sectionSearchMore(searchInput.text.toString().trim().toLowerCase(), moreResultId)
                .observeOnMainThread()
                .doOnNext { categoryResults ->
                    if (categoryResults.isNotEmpty()) {
                        val firstResult = categoryResults[0]
                        val tabFeed = buildCategoryItems(firstResult)

                        firstResult.moreResult?.let {
                            tabFeed.add(MoreResultsItem(firstResult.category.orEmpty(), firstResult.categoryTitle.orEmpty(), firstResult.moreResult, false))
                        }

                        updateTabItems(tabFeed, currentTab, pageIndex)
                    }

                    val elapsedMs = System.currentTimeMillis() - startMillis
                    val receivedCount = categoryResults.firstOrNull()?.searchResultItems?.size ?: 0
                    SearchTracker.trackReceiveResults(getQueryText(), currentQuery, receivedCount, "more_results", 0, "main_search", elapsedMs, 1, trace)
                }
                .doOnError {
                    showSearchError()
                    val elapsedMs = System.currentTimeMillis() - startMillis
                    SearchTracker.trackReceiveResults(getQueryText(), currentQuery, 0, "more_results", 0, "main_search", elapsedMs, 0, trace)
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Runs once per result set while canSearchSocial is true, and shows a FooterItem while
     * loading. Items from the "flipboard" service and untitled items are removed. The rest are
     * sorted by categoryListWeight in descending order and grouped by categoryList; groupBy keeps
     * the order in which groups are first met, so the heaviest group comes first.
     */
    private fun fetchSocialResults(tabItem: Int) {
        val query = searchInput.text?.toString()?.trim() ?: return

        if (canSearchSocial) {
            setTabItems(tabItem, listOf(FooterItem()))
            val startMillis = System.currentTimeMillis()
            val trace = startSearchTrace()
            FlipboardManager.instance.flapClient
                    .fullSearch(query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { items ->
                        socialResults.clear()
                        val result = arrayListOf<SearchListItem>()
                        val social = items.filter { item ->
                            item.service != "flipboard" && !item.title.isNullOrEmpty()
                        }
                        val socialItem = social.sortedByDescending { it.categoryListWeight }
                        var itemsShowing = 0
                        val categoryGroup = socialItem.groupBy { it.categoryList }
                        categoryGroup.forEach { (groupName, subcategories) ->
                            result.add(HeaderItem(groupName, true))
                            // Within a group, items are ordered by categoryWeight and split by
                            // categoryTitle. Each subgroup shows at most 3 items plus a "more"
                            // row. For example, 5 items show 3 plus a row with hidden count 2, and
                            // add 4 to itemsShowing.
                            val sub = subcategories.sortedByDescending { it.categoryWeight }.groupBy { it.categoryTitle }
                            val subItems = sub.mapValues { (_, subItemsOfTitle) -> subItemsOfTitle.map { ResultItem(it) } }
                            socialResults.putAll(subItems)
                            subItems.forEach { (category, items) ->
                                result.add(HeaderItem(category, false))
                                result += items.take(3)
                                itemsShowing += items.take(3).size
                                if (items.size > 3) {
                                    val hiddenItemsText = activity.getResources().getString(R.string.search_social_more_format)
                                    val hiddenItemCount = items.size - 3
                                    val moreItemsText = StringUtils.format(hiddenItemsText, hiddenItemCount)
                                    // The first item's service goes into the "more" row. A tap on
                                    // that row is tracked as "more_" followed by the network.
                                    val service = (items.first() as ResultItem).item?.service;
                                    result.add(MoreResultsItem("social", moreItemsText, category, true, service))
                                    itemsShowing += 1
                                }
                            }
                        }

                        // An empty social result puts the LoadingItem placeholder back.
                        if (result.isEmpty()) {
                            setTabItems(tabItem, listOf(LoadingItem()))
                        } else {
                            setTabItems(tabItem, result)
                        }

                        val elapsedMs = System.currentTimeMillis() - startMillis
                        canSearchSocial = false
                        SearchTracker.trackReceiveResults(getQueryText(), currentQuery, itemsShowing, "third_party_search", 0, "main_search", elapsedMs, 1, trace)
                    }.doOnError {
                        showSearchError()
                        canSearchSocial = true
                        setTabItems(tabItem, listOf(LoadingItem()))
                        val elapsedMs = System.currentTimeMillis() - startMillis
                        SearchTracker.trackReceiveResults(getQueryText(), currentQuery, 0, "third_party_search", 0, "main_search", elapsedMs, 0, trace)
                    }.doFinally {
                        // Publishes IdleState whether the fetch succeeded or failed.
                        SearchTracker.stateSubjectValue.onNext(SearchTracker.SearchState.IdleState())
                    }.subscribe(SingleObserverAdapter())
        }
    }

    /**
     * Replaces the "more" row with the items after the first 3. For example, 5 items give
     * takeLast(2). Removing the entry makes a second tap do nothing.
     */
    private fun seeMoreSocial(category: String, pageIndex: Int) {
        val categoryItems = socialResults[category] ?: return
        socialResults.remove(category)
        val moreItems = categoryItems.size - 3
        if (moreItems > 0) {
            val remainingItems = categoryItems.takeLast(moreItems)
            updateTabItems(remainingItems, resultsAdapter.getPageIndex("social"), pageIndex)
        }
    }

    private fun handleOnSocialMoreItemClicked(network: String) {
        SearchTracker.trackInteract(getQueryText(), currentQuery, "more_$network")
    }

    /**
     * Runs only while a load is pending and sectionId is set. The handler collects PostItems
     * between BeginningMarker and an EndMarker or ErrorLoaded, then replaces the last row of the
     * tab (the footer or the EmptyItem from reachEndOfList) with the collected items.
     */
    private fun fetchArticleResults(tabItem: Int) {
        val targetSectionId = sectionId
        if (articleLoadPending && targetSectionId != null) {
            val targetSection = FlipboardManager.instance.user.getOrCreateSectionById(targetSectionId)
            currentSection = targetSection
            setTabItems(tabItem, listOf(FooterItem()))
            val currentTabItems = arrayListOf<PostItem<FeedItem>>()
            val trace = startSearchTrace()

            searchDisposable = targetSection.itemEventBus.events()
                    .bindTo2(resultPager)
                    .filter { it is Section.ItemUpdate.BeginningMarker || it is Section.ItemUpdate.ItemLoaded || it is Section.ItemUpdate.EndMarker || it is Section.ItemUpdate.ErrorLoaded }
                    .observeOnMainThread()
                    .subscribe { next: Section.ItemUpdate ->
                        when (next) {
                            is Section.ItemUpdate.BeginningMarker -> {
                                currentTabItems.clear()
                            }
                            is Section.ItemUpdate.ItemLoaded -> {
                                val item = next.item.toValidItem()
                                if (item is PostItem) {
                                    currentTabItems.add(item)
                                }
                            }
                            is Section.ItemUpdate.EndMarker, is Section.ItemUpdate.ErrorLoaded -> {
                                // If the tab still shows only the first-load footer and nothing
                                // arrived, the LoadingItem placeholder is shown instead.
                                val responseItems = if ((resultsAdapter.pages[tabItem].getOrNull(0) is FooterItem) && currentTabItems.isEmpty()) {
                                    listOf(LoadingItem())
                                } else {
                                    currentTabItems.map { SectionPostItem(targetSection, it) }
                                }

                                val lastResultPosition = resultsAdapter.pages[tabItem].size - 1

                                updateTabItems(responseItems, tabItem, lastResultPosition)

                                val isSuccess: Int = if (next is Section.ItemUpdate.ErrorLoaded) 0 else 1
                                articleLoadPending = next is Section.ItemUpdate.ErrorLoaded && currentTabItems.isEmpty()
                                // The end flag separates a load-more reply from the first load,
                                // and it selects both the tracking type and the trace to report.
                                val queryTimeType = if (next.isEndFlag) "more_article_request" else "article_search"
                                val elapsedMs = System.currentTimeMillis() - articleSearchStartMillis
                                val targetTrace = if (next.isEndFlag) articleSearchTrace else trace
                                SearchTracker.trackReceiveResults(getQueryText(), currentQuery, currentTabItems.size, queryTimeType, 0, "main_search", elapsedMs, isSuccess, targetTrace)
                            }
                            else -> {}
                        }
                    }

            // The subscription above is set up first, so the events this refresh emits reach it.
            FeedSectionUpdater.refreshSection(targetSection, false, false)
            articleSearchStartMillis = System.currentTimeMillis()
        }
    }

    /**
     * Without a callback, a keyword-search item switches to the story tab instead of navigating.
     * Otherwise the item becomes a section that is passed to the callback or navigated to, and the
     * tap is tracked with the time since the search started.
     */
    private fun handleOnItemClicked(tabIndex: Int, item: SearchResultItem) {
        if (sectionCallback == null && item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            resultPager.setCurrentItem(resultsAdapter.getPageIndex("story"), true)
            return
        }

        if (sectionCallback != null) {
            with(item) {
                val section = FlipboardManager.instance.user.getOrCreateSection(remoteid.toString(), feedType, title, service, imageURL, false)
                sectionCallback.invoke(section)
            }
        } else {
            SectionNavigator.from(item).navigate(activity, "main_search")
        }

        val currentTabIndex = resultPager.currentItem
        val currentTabTitle = resultsAdapter.getPageTitle(currentTabIndex).toString()
        val elapsedMs = System.currentTimeMillis() - searchStartMillis
        val query = getQueryText()
        // Is 1 only when the pager is on tab 0 and the adapter reported tabIndex 1.
        val topKeyClicked = if (currentTabIndex == 0 && tabIndex == 1) 1 else 0

        // The type is the lowercased tab title plus "_tab"; for example, "Topics" gives
        // "topics_tab".
        SearchTracker.trackNavigate(query, currentQuery, tabIndex, item, topKeyClicked, "${currentTabTitle.toLowerCase()}_tab", elapsedMs)
    }

    private fun showSearchError() {
        activity.sharePanel.show(activity.resources.getString(R.string.search_error_alert_message));
    }

    /**
     * Each call starts a new trace, which is later passed to trackReceiveResults.
     */
    private fun startSearchTrace(): Trace {
        return PerfTrace.startTrace("Time to search")
    }

    /**
     * Pages only when the last row is a MoreResultsItem whose index is at most maxResultCount.
     * That index is passed as pageIndex so the row itself is replaced. For example, 10 items with
     * a "more" row at index 10 and a maxResultCount of 10 will load.
     */
    private fun loadMoreForItem(tabItemToLoad: Int) {
        val lastItem = resultsAdapter.pages[tabItemToLoad].lastOrNull()
        val lastItemIndex = resultsAdapter.pages[tabItemToLoad].lastIndex
        if (lastItem is MoreResultsItem) {
            if (lastItemIndex <= maxResultCount) {
                seeMoreSearch(lastItem.category, lastItem.moreResult, lastItemIndex)
            }
        }
    }
}
