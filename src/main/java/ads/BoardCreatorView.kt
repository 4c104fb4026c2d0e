/*
 * Builds the board picker panel, which lists recommended and editorial boards followed by a
 * create-board row and swaps that list for search results while the user types. loadBoards fetches
 * recommended boards and favorites on the main thread, then rebuildBoards drops boards the user
 * already follows and stores the result as currentBoards. setBoards pushes either that stored list
 * or a search list to the recycler view, and it records by identity which of the two is on screen.
 * Typed text is debounced and switch-mapped into searchBoards, which filters section search
 * results against favorites in buildSearchItems. The host is expected to call updateSlideOffset as
 * the panel slides, which fades the mask, bottom line and search icon and reveals the search bar
 * only when fully open.
 */
package ads

import actions.FirstLaunchController
import actions.bindTo
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ViewUtils
import app.common.getThemeValue
import app.common.lerp
import app.common.observeOnMainThread
import app.resources.R
import app.rx.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.board.BoardsRecyclerView
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import observers.ObserverAdapter

/**
 * onBoardClick may be null; when present it receives real boards, and also the custom row when the
 * topic locale does not match.
 */
class BoardCreatorView(
        private val activity: FlipboardActivity,
        private val onBoardClick: ((TopicInfo) -> Unit)?) {
    /**
     * Inflated without a parent; the !! throws if inflation returns null.
     */
    val contentView = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)!!
    /**
     * The mask is fully opaque at slide offset 0 and fades linearly to transparent at this offset.
     */
    private val maskFadeEnd = 0.2f

    private val mask = contentView.findViewById<View>(R.id.board_creator_mask)!!
    private val searchIcon = contentView.findViewById<FLChameleonImageView>(R.id.board_creator_search_icon)!!
    private val sectionSearchBar = contentView.findViewById<FLSearchEditText>(R.id.board_creator_input)!!
    /**
     * The search icon starts fading in here; at offset 0.95 its alpha is (0.95 - 0.9) / 0.1 = 0.5.
     */
    private val searchIconThreshold = 0.9f
    private val bottomLine = contentView.findViewById<View>(R.id.board_creator_bottom_line)!!
    /**
     * The bottom line starts fading in here; at offset 0.875 its alpha is 0.125 / 0.25 = 0.5.
     */
    private val bottomLineThreshold = 0.75F
    private val boardsList = contentView.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)!!
    private val loadingIndicator = contentView.findViewById<View>(R.id.board_creator_loading_indicator)!!
    private val loadingFailedViewStub = contentView.findViewById<ViewStub>(R.id.board_creator_loading_failed_viewstub)!!
    /**
     * Created from the stub on the first load failure and reused for later failures.
     */
    private var failureView: LoadingFailedViewHolder? = null
    private val recommendedHeader by contentView.bindString(R.string.recommended)
    private val editorialHeader by contentView.bindString(R.string.editorial)
    private val searchHeader by contentView.bindString(R.string.search)
    private val createBoardLabel by contentView.bindString(R.string.create_a_board_signed_in)
    private val signInBoardLabel by contentView.bindString(R.string.create_a_board_signed_out)
    private val hintColor by contentView.bindColor(R.color.board_creator_hint_text_color)
    private val accentColor = activity.getThemeValue(R.attr.group_accent_color)

    /**
     * Decides whether a tap on the search icon clears the text or focuses the field.
     */
    private var hasSearchText = false
    /**
     * Kept so updateSlideOffset can tell the moment the panel leaves the fully open state.
     */
    private var lastSlideOffset = 0f
    /**
     * setBoards compares against this exact instance, not its contents.
     */
    private var currentBoards = emptyList<TopicInfo>()
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * Shown whenever setBoards receives an empty list; lazy so the string is read only on first
     * use.
     */
    private val emptyResultList by lazy {
        listOf(
                BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.no_results), R.attr.colorG))
    }
    /**
     * False while a search list is shown; clearSearchText consumes back presses only in that
     * state.
     */
    private var isCurrentList = true
    /**
     * Read once at construction; later locale changes reload boards but leave this value, and the
     * search bar's enabled state, unchanged.
     */
    private val isLoggedOut = !FlipboardManager.instance.isTopicLocaleMatch

    /**
     * Ratio of the fitted hint text size to the original size; for example, 16px after fitting
     * from 20px gives 0.8.
     */
    val textScaleRatio: Float

    /**
     * Spacing scaled by the shrink; with 16px spacing and a ratio of 0.8 this is 3.2px.
     */
    val textOffset: Float

    init {
        // Starts the first fetch and shows the loading indicator.
        loadBoards()
        boardsList.setOnBoardClick { board ->
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The custom row focuses search and opens the keyboard only when the locale matches;
            // any other tap hides the keyboard and goes to the callback.
            if (board is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleMatch) {
                sectionSearchBar.requestFocus()
                inputMethodManager.showSoftInput(sectionSearchBar, 0)
            } else {
                inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardClick?.invoke(board)
            }

        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard only on the change from idle to moving, not on every later
                // state change of the same drag.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ViewUtils.hideSoftKeyboard(activity)
                }
                lastState = newState
            }
        })

        // Logged-out users cannot type; the hint gets a lighter color and a sign-in message chosen
        // by the brand safety setting.
        sectionSearchBar.isEnabled = !isLoggedOut
        sectionSearchBar.setHintTextColor(activity.getThemeValue(if (isLoggedOut) R.attr.black_50 else R.attr.black_75))
        val hint = activity.getString(when {
            isLoggedOut && !AdHelper.isBrandSafetyEnabled() -> R.string.topic_picker_brand_unsafe_sign_in_to_reveal_your_interests
            isLoggedOut -> R.string.topic_picker_brand_safe_sign_in_to_reveal_your_interests
            else -> R.string.topic_picker_search_for_boards
        }).uppercase(Locale.ROOT)
        sectionSearchBar.hint = hint
        // Input is upper-cased to match the upper-cased hint, so queries are sent in capitals;
        // prefix checks later ignore case.
        sectionSearchBar.filters = arrayOf(InputFilter.AllCaps())

        // Only text that stays unchanged for 250 ms is searched, and switchMap drops a running
        // search once newer text arrives.
        sectionSearchBar.textChanges()
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .switchMap { searchBoards(it) }
                .subscribe(ObserverAdapter())
        // Runs on every edit without debounce, so the icon switches between search and clear at
        // once.
        sectionSearchBar.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    hasSearchText = false
                    searchIcon.setImageResource(R.drawable.ic_actionbar_search)
                    searchIcon.setDefaultColor(hintColor)
                } else {
                    hasSearchText = true
                    searchIcon.setImageResource(R.drawable.ic_close_circle)
                    searchIcon.setDefaultColor(accentColor)
                }
            }
        })

        val resources = activity.resources
        val spacing = resources.getDimensionPixelSize(R.dimen.default_spacing)
        // Width the hint must fit in: the screen minus spacing, and minus the icon width when the
        // icon is shown.
        var availableWidth = ViewUtils.getScreenWidth() - spacing
        if (isLoggedOut) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener {
                if (hasSearchText) {
                    sectionSearchBar.text = null
                } else {
                    sectionSearchBar.requestFocus()
                    ViewUtils.showSoftKeyboard(activity, sectionSearchBar, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            availableWidth -= resources.getDimensionPixelSize(R.dimen.topic_picker_search_icon_width)
        }
        // Captured before adjustTextSize may shrink the text so the hint fits in availableWidth.
        val defaultTextSize = sectionSearchBar.textSize
        FLTextUtil.adjustTextSize(sectionSearchBar, sectionSearchBar.hint.toString(), availableWidth,
                resources.getDimensionPixelSize(R.dimen.font_size_navigation), ViewUtils.displayMetrics.density)
        textScaleRatio = sectionSearchBar.textSize / defaultTextSize
        textOffset = spacing * (1 - textScaleRatio)
        // Starts collapsed: the mask is opaque, and the search bar, bottom line and icon are
        // hidden.
        updateSlideOffset(0f)

        // Each Loaded favorites state rebuilds the list, which also clears any search text.
        FavoritesManager.events.events().bindTo(contentView)
                .observeOnMainThread()
                .doOnNext { if (it is FavoritesManager.FavoritesState.Loaded) rebuildBoards(it.favoritesAndOptOuts.userFavorites) }
                .subscribe(ObserverAdapter())

        // Registered only while attached, so back presses reach clearSearchText only while the
        // panel is on screen.
        val backPressListener = FlipboardActivity.BackPressListener { clearSearchText() }
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.registerBackPressListener(backPressListener)
                // These subscriptions are made on every attach and bound to contentView; a
                // recommended-boards change or a locale change reloads the boards.
                User2.eventBus.events()
                        .filter(RecommendedBoardsChangedFilter.instance)
                        .map(RecommendedBoardsChangedMapper.instance)
                        .bindTo(contentView)
                        .observeOnMainThread()
                        .doOnNext { loadBoards() }
                        .subscribe()
                FlipboardManager.instance.localeChanges
                        .events()
                        .bindTo(contentView)
                        .observeOnMainThread()
                        .doOnNext { loadBoards() }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.unregisterBackPressListener(backPressListener)
            }
        })
    }

    // Returns true to consume the event
    private fun clearSearchText() = if (!isCurrentList) {
        // Clearing the text leads to a debounced empty search, which restores currentBoards about
        // 250 ms later.
        sectionSearchBar.text = null
        true
    } else {
        false
    }

    fun logEnterEvent() {
        FirstLaunchController.createCategoryEvent(UsageEvent.EventAction.enter).submit()
    }

    /**
     * y is the slide offset, where 1 means fully open; for example, y = 0.1 gives a mask alpha of
     * (0.2 - 0.1) / 0.2 = 0.5.
     */
    fun updateSlideOffset(y: Float) {
        if (y <= maskFadeEnd) {
            mask.alpha = (maskFadeEnd - y) / maskFadeEnd
            mask.visibility = View.VISIBLE
        } else {
            mask.visibility = View.INVISIBLE
        }

        // The 0.999 tolerance treats near-complete slides as fully open.
        if (y >= 0.999f) {
            sectionSearchBar.visibility = View.VISIBLE
        } else {
            sectionSearchBar.visibility = View.INVISIBLE
            // Hides the keyboard only on the first offset below open, not on every later frame.
            if (lastSlideOffset >= 0.999f) {
                ViewUtils.hideSoftKeyboard(activity)
            }
        }
        lastSlideOffset = y

        if (y >= bottomLineThreshold) {
            bottomLine.alpha = (y - bottomLineThreshold) / (1 - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // The icon is GONE when logged out and is left untouched then.
        if (searchIcon.visibility != View.GONE) {
            if (y >= searchIconThreshold) {
                val alpha = (y - searchIconThreshold) / (1 - searchIconThreshold)
                // The icon's horizontal shift is interpolated by alpha between its measured width
                // and 0.
                searchIcon.translationX = lerp(alpha, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = alpha
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Any list other than currentBoards, including search results passed in from outside, marks
     * the view as showing a search.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        // Same instance only when the unfiltered board list is shown
        isCurrentList = boardsList === currentBoards
        // Identity is checked before an empty list is replaced by the no-results row.
        this.boardsList.setBoards(if (boardsList.isEmpty()) emptyResultList else boardsList)
        this.boardsList.scrollToPosition(0)
    }

    /**
     * Favorites are matched to boards by display title. The resulting order is recommended boards
     * under a header, editorial boards, then the custom row. The editorial header appears only
     * when recommended boards were added, so if every recommended board is already followed,
     * editorial boards show without a header.
     */
    private fun rebuildBoards(favorites: List<Section>) {
        val activityFavorites = favorites.mapNotNull { it.displayTitle }
        val newBoards = ArrayList<TopicInfo>()
        // Logged-out users skip recommended boards but still see editorial ones.
        if (!isLoggedOut) {
            recommendedBoards?.let { recommendedBoards ->
                recommendedBoards.recommendedResults?.let {
                    val recommendedBoards = ArrayList<TopicInfo>()
                    it.forEach { if (!activityFavorites.contains(it.title)) recommendedBoards.add(it) }
                    if (recommendedBoards.isNotEmpty()) {
                        newBoards.add(BoardsRecyclerView.HeaderInfo(recommendedHeader))
                        newBoards.addAll(recommendedBoards)
                    }
                }
            }
        }
        recommendedBoards?.let { recommendedBoards ->
            recommendedBoards.editorialResults?.let {
                val editorialBoards = ArrayList<TopicInfo>()
                it.forEach { if (!activityFavorites.contains(it.title)) editorialBoards.add(it) }
                if (editorialBoards.isNotEmpty()) {
                    if (newBoards.isNotEmpty()) {
                        newBoards.add(BoardsRecyclerView.HeaderInfo(editorialHeader))
                    }
                    newBoards.addAll(editorialBoards)
                }
            }
        }
        // Always appended, so the list is never empty; the label depends on whether the topic
        // locale matches.
        newBoards.add(BoardsRecyclerView.CustomBoardInfo(
                if (FlipboardManager.instance.isTopicLocaleMatch) createBoardLabel else signInBoardLabel))

        currentBoards = newBoards
        // Clears any search so the rebuilt list is what the user sees.
        sectionSearchBar.text = null
        setBoards(currentBoards)
    }

    private fun loadBoards() {
        loadingIndicator.visibility = View.VISIBLE
        failureView?.hide()
        // Filled by the inner doOnNext before map emits, so the outer doOnNext reads it already
        // set.
        var userFavoritesList = emptyList<Section>()
        FlipboardManager.instance.user.recommendedBoards
                .flatMap { recommendedBoards ->
                    FavoritesManager.getFavorites()
                            .doOnNext { userFavoritesList = it.userFavorites }
                            .map { recommendedBoards }
                }
                .observeOnMainThread()
                .doOnNext {
                    recommendedBoards = it
                    // Combines favorites and the user's sections for filtering; a duplicate title
                    // only repeats a contains check.
                    rebuildBoards(userFavoritesList + FlipboardManager.instance.user.sections)
                }
                .doOnComplete { hideLoading() }
                .doOnError { showLoadFailure(it) }
                .subscribe(ObserverAdapter())
    }

    private fun hideLoading() {
        loadingIndicator.visibility = View.GONE
        failureView?.hide()
    }

    private fun showLoadFailure(e: Throwable) {
        loadingIndicator.visibility = View.GONE
        // A ViewStub can be inflated only once, so the holder is created on the first failure and
        // then only updated; its refresh action reruns loadBoards.
        if (failureView == null) {
            val view = loadingFailedViewStub.inflate()
            val refreshClick = { _: View -> loadBoards() }
            failureView = LoadingFailedViewHolder(view, refreshClick)
        }
        failureView?.update()
    }

    private fun searchBoards(sequence: CharSequence): ObservableSource<ArrayList<TopicInfo>> {
        // Trimming makes a whitespace-only query count as empty, which restores the base list.
        val query = sequence.toString().trim()
        return if (query.isNotEmpty()) {
            FlipboardManager.instance.flapClient.sectionSearchMore(query, "vertical")
                    .flatMap { searchResultCategories -> searchFavorites(query, searchResultCategories) }
                    .onErrorResumeNext {
                        Observable.empty()
                    }
        } else {
            // Runs synchronously inside switchMap on the main thread.
            setBoards(currentBoards)
            Observable.empty()
        }
    }

    /**
     * Fetches favorites fresh for each search, then shows the results on the main thread.
     */
    private fun searchFavorites(query: String, searchResultCategories: List<SearchResultCategory>): ObservableSource<ArrayList<TopicInfo>> {
        return FavoritesManager.getFavorites()
                .map { buildSearchItems(searchResultCategories, query, it) }
                .observeOnMainThread()
                .doOnNext { setBoards(it) }
    }

    private fun buildSearchItems(searchResultCategories: List<SearchResultCategory>, query: String, it: FavoritesAndOptOuts): ArrayList<TopicInfo> {
        val userFavorites = it.userFavorites
        val results = ArrayList<TopicInfo>()
        // Excludes favorites and the user's sections by display title.
        val favorites = (userFavorites + FlipboardManager.instance.user.sections).mapNotNull { it.displayTitle }
        // Only the first category is used, and only topic items are kept.
        searchResultCategories.firstOrNull()?.searchResultItems?.let {
            val filteredResults = java.util.ArrayList<SearchResultItem>()
            it.forEach { if (!favorites.contains(it.title) && it.feedType == SearchResultItem.FEED_TYPE_TOPIC) filteredResults.add(it) }
            var showHeader = false
            filteredResults.forEach {
                // Titles starting with the query come first with no header; a search header goes
                // before the first title that does not start with it, and the rest are flagged.
                // For the query FOO and titles FOOD, FOOTBALL, SEAFOOD, the result is FOOD,
                // FOOTBALL, header, SEAFOOD. A null title never triggers the header.
                if (!showHeader && it.title?.startsWith(query, ignoreCase = true) == false) {
                    results.add(BoardsRecyclerView.HeaderInfo(searchHeader, true))
                    showHeader = true
                }
                val topicInfo = BoardsRecyclerView.SearchResultTopicInfo(showHeader).apply {
                    feedType = "topic"
                    remoteid = it.remoteid as String
                    title = it.title
                    customizationType = it.customizationType
                }
                results.add(topicInfo)
            }
        }
        return results
    }
}
