/*
 * Builds and drives a home carousel: a pager of the user's favorite sections with a sliding title
 * strip, an edit-home button and a final create-board page. Construction inflates the layout,
 * restores recent saved state, wires the adapter and posts the first section load. After that,
 * each favorites Loaded event reloads the sections and may scroll to, and personalize, a board
 * created here. A scroll lock set in one onboarding state stops paging and triggers a one-time
 * auto-scroll; only the add-another-magazine dialog clears it. Board creation may need a login
 * first, and the host must later call runPendingAction to retry it.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import actions.FirstLaunchController
import actions.getOnboardingState
import actions.setOnboardingState
import actions.UserCommSeenStore
import actions.UserCommsPresenter
import actions.bindToActivity
import ads.showFavoritesFullAlert
import ads.HomeCarouselAdapter
import ads.HomeEditSheet
import ads.MagazineActions
import ads.TopicPickerSheet
import app.common.LoadingIndicatorTracker as AppStateHelper
import app.common.getThemeValue
import app.common.inverseLerp
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R
import app.usage.AdTracker
import dialogs.DialogBuilder
import dialogs.LoadingDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.FeedItemMenu
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.BoardRequest
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.MessageStateException
import flipboard.service.Section
import flipboard.service.SectionEvents
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager
import io.reactivex.rxjava3.core.Observable
import observers.ObserverAdapter

/**
 * The model carries target and targetSectionId: the first load reads them, and page changes write
 * them back.
 */
class HomeCarouselView(
    private val activity: FlipboardActivity,
    model: HomeCarouselActivity.CarouselViewState,
    savedInstanceState: Bundle?,
) : ScreenTrackable {

    /**
     * Inflated with no parent; the host attaches it through getView.
     */
    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    private val viewPager = contentView.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
    private val headerWrapper = contentView.findViewById<View>(R.id.home_carousel_header_wrapper)
    private val titleSlider = contentView.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)
    private val editHomeButton = contentView.findViewById<View>(R.id.home_carousel_header_edit_home)

    /**
     * Section id and presenter state restored from the saved instance state,
     * only when it was saved recently enough.
     */
    private var savedSectionId: String? = null
    /**
     * Stays -1 unless a presenter bundle was restored, so the adapter never gets a page without
     * its state.
     */
    private var savedSectionPresenterPage = -1
    private var savedSectionPresenter: Bundle? = null

    /**
     * Tracks which of the header or the pager was last raised, so bringToFront runs only when the
     * z-order actually has to change.
     */
    private var isHeaderInFront = true

    /**
     * The setter mirrors the lock onto the pager's scrollEnabled. While the lock is on, back
     * presses are not consumed, the first load auto-scrolls, and the add-magazine prompt can
     * appear.
     */
    private var isScrollLocked = false
        set(value) {
            field = value
            viewPager.scrollEnabled = !value
        }

    /**
     * Created before init runs, so its callbacks are bound to this instance's private methods; a
     * null topic from the create-board page is ignored.
     */
    val adapter = HomeCarouselAdapter(
        activity = activity,
        model = model,
        viewPager = viewPager,
        slidingTitleLayout = titleSlider,
        onScrollPositionChanged = ::onScrollPositionChanged,
        onCreateBoardClickListener = { it?.let(::createBoard) },
        onFlipOpenStateChanged = ::prioritizeOverlayRelatedContentView,
    )

    init {
        if (savedInstanceState != null) {
            // If the bundle lacks a timestamp, getLong yields 0, so the elapsed time equals the
            // whole uptime. With maxStateRestoreAgeSeconds of 600, the limit is 600000 ms: state
            // saved two minutes earlier is restored, state saved eleven minutes earlier is
            // dropped.
            val timeElapsedSinceLastSave = SystemClock.elapsedRealtime() - savedInstanceState.getLong(SAVED_SECTION_ID_TIMESTAMP)
            if (timeElapsedSinceLastSave < ConfigManager.config.maxStateRestoreAgeSeconds * 1000) {
                savedSectionId = savedInstanceState.getString(SAVED_SECTION_ID)
                savedSectionPresenter = savedInstanceState.getBundle(SECTION_PRESENTER)
                if (savedSectionPresenter != null) {
                    savedSectionPresenterPage = savedInstanceState.getInt(SECTION_PRESENTER_PAGE)
                }
            }
        }
        // Passes a (page, bundle) pair only when a presenter bundle survived the age check, and
        // null otherwise.
        adapter.setSavedState(savedSectionPresenter?.let { savedSectionPresenterPage to it })
        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.carouselMargin)
        viewPager.setPageMarginDrawable(ColorDrawable(activity.getThemeValue(R.attr.divider)))

        editHomeButton.setOnClickListener { onEditHomeClicked(it) }
        // Deferred to a later main-thread pass so the first selection runs after the adapter and
        // listeners below are in place.
        contentView.post { loadInitialSection(model, savedSectionId) }
        FeedItemMenu.createItemActionObservable(activity, contentView)
        // Tied to the activity's lifetime; each event goes through onSectionsInvalid, which
        // reloads only on a Loaded state.
        FavoritesManager.events.events().bindToActivity(activity).subscribe(::onSectionsInvalid)
        // Onboarding state 2 locks paging; state 1 becomes 3 once the user comes back to page 0
        // (see onPageSelected).
        if (getOnboardingState() == 2) {
            isScrollLocked = true
        }

        // Refresh favorite data if possible.
        val currentTime = SystemClock.elapsedRealtime()
        // lastRefreshTime lives in the companion, so this throttle is shared by every instance in
        // the process. Favorites refresh at most once per 900000 ms, and only for a logged-in
        // user; from its initial 0, the first instance refreshes once the device has been up
        // longer than 15 minutes.
        if (currentTime - lastRefreshTime > 15 * 60 * 1000 && FlipboardManager.instance.user.isLoggedIn) {
            FavoritesManager.instance.refreshIfLoggedIn()
            lastRefreshTime = currentTime
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the page shown at creation, so re-selecting the same page is
            // ignored.
            private var lastPage = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                if (lastPage == position) {
                    return
                }
                // Only the newly selected page may show loading, and only while the activity is
                // resumed; the page being left is always switched off.
                adapter.getContentAt(lastPage)?.setLoadingState(false, false)
                adapter.getContentAt(position)?.setLoadingState(activity.isResumed, false)
                lastPage = position
                if (position == 0) {
                    if (getOnboardingState() == 1) {
                        setOnboardingState(3)
                    }
                } else {
                    // The enter event is logged for the last page only when it isn't page 0,
                    // because page 0 takes the onboarding branch instead.
                    if (position == adapter.lastIndex) {
                        adapter.getCurrentHolder()?.logEnterEvent()
                    }
                }
                // The model is updated only once sections have loaded, so selections made during
                // the first load can't overwrite the requested target. Page 0 records "section"
                // with a null id.
                if (hasSections) {
                    if (position == adapter.lastIndex) {
                        model.target = "create_board"
                        model.targetSectionId = null
                    } else {
                        model.target = "section"
                        model.targetSectionId =
                            if (position == 0) {
                                null
                            } else {
                                adapter.getSectionAt(position)?.remoteId
                            }
                    }
                }
                // The tip is offered on every real page change, anchored to the currently selected
                // title.
                UserCommsPresenter.instance.showTopicAddedToHomeTip(
                    activity,
                    titleSlider.currentSelected,
                )
            }
        })

        // Follow foreground and background changes of this activity.
        AppStateHelper.events
            .filter(::isFromThisActivity)
            .doOnNext(::onAppStateEvent)
            .bindToActivity(activity)
            .subscribe()
    }

    override fun getView() = contentView

    val feedItems: List<FeedItem>?
        get() = adapter.getCurrentFeedItems()

    /**
     * Comes from the adapter's tracking name for the current page, not from the Section object
     * used by currentSection.
     */
    val currentSectionId: String?
        get() = adapter.getPageTrackingName(viewPager.currentItem)

    val currentSection: Section?
        get() = adapter.getSectionAt(viewPager.currentItem)

    /**
     * Checks in order. A locked carousel leaves back to the host; unpaged content is refreshed and
     * the press consumed; any page other than the first jumps to page 0; otherwise returns false.
     */
    fun onBackPressed(): Boolean {
        if (isScrollLocked) {
            return false
        }
        val currentContent = adapter.getContentAt(adapter.currentPosition)
        if (currentContent != null && !currentContent.isPaged) {
            currentContent.refresh()
            return true
        }
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        }
        return false
    }

    /**
     * Handles only request 1338 with an OK result; a missing magazine_id throws. Adding to home
     * jumps straight to the last page, then animates back to the magazine's page over 1500 ms.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            val magazineId = requireNotNull(data.getStringExtra("magazine_id"))
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)
            if (addToHome) {
                viewPager.setCurrentItem(adapter.lastIndex, false)
                viewPager.scrollToItem(adapter.indexOfSection(magazineId), 1500)
            }
            if (magazineWasGroup) {
                // A group magazine not found among the user's magazines is skipped without opening
                // anything.
                val magazine = FlipboardManager.instance.user.magazines.find { it.remoteid == magazineId }
                    ?: return
                MagazineActions.showMagazine(magazine, activity, null, "magazine_create")
            }
        }
    }

    /**
     * The host calls this, typically after a login started by createBoard; the action is cleared
     * after one run so it can't repeat.
     */
    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * The section id and timestamp are always written; the presenter bundle and its page only for
     * unpaged content, matching what init restores.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SAVED_SECTION_ID, currentSection?.remoteId)
        outState.putLong(SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        val position = adapter.currentPosition
        val currentContent = adapter.getContentAt(position)
        if (currentContent != null && !currentContent.isPaged) {
            outState.putBundle(SECTION_PRESENTER, currentContent.saveState())
            outState.putInt(SECTION_PRESENTER_PAGE, position)
        }
    }

    /**
     * Guards against repeated start or end callbacks, so the enter event and setFlipOpen run once
     * per impression.
     */
    private var isTracking = false
    override fun onImpressionStart(screenName: String?, src: String?) {
        if (!isTracking) {
            isTracking = true
            FlipboardManager.instance.analytics.logEvent(
                "home_carousel_enter",
                Bundle().apply { putString("source", src) },
            )
            adapter.setFlipOpen(true)
        }
    }

    override fun onImpressionEnd() {
        if (isTracking) {
            isTracking = false
            adapter.setFlipOpen(false)
        }
    }

    /**
     * Set when the tooltip was requested before sections loaded; onSectionsInvalid retries it
     * after the next reload.
     */
    private var showSearchTooltip = false

    /**
     * The tooltip appears only once sections exist and the user has zero favorites, anchored to
     * the last page's title; its callback marks it as seen.
     */
    fun showSearchTooltipIfNeeded() {
        if (hasSections) {
            showSearchTooltip = false
            if (FavoritesManager.instance.favoritesCount == 0) {
                UserCommsPresenter.instance.showUserComm(
                    activity,
                    "search_more_topics_tooltip",
                    titleSlider.getTitleView(adapter.lastIndex),
                ) { UserCommSeenStore.setHasSeenUserComm("search_more_topics_tooltip", true) }
            }
        } else {
            showSearchTooltip = true
        }
    }

    /**
     * Carries a board created here until the next sections reload, where refreshNewlyAdded scrolls
     * to it.
     */
    data class NewlyAddedSection(
        val remoteId: String,
        val canPersonalize: Boolean,
    )

    /**
     * Set in onBoardSectionReady and consumed, then cleared, by refreshNewlyAdded.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * False until the first successful onSectionsLoaded; gates model target updates and the search
     * tooltip.
     */
    private var hasSections = false
    private fun loadInitialSection(model: HomeCarouselActivity.CarouselViewState, savedSectionId: String?) {
        // "section" selects the model's id, which may be null. "create_board" jumps to the last
        // page and selects nothing. Any other target falls back to the saved id, then to the
        // default cover stories id.
        val definedSectionId = when (model.target) {
            "section" -> model.targetSectionId
            "create_board" -> {
                viewPager.setCurrentItem(adapter.lastIndex, false)
                null
            }
            else -> savedSectionId ?: "auth/flipboard/coverstories"
        }
        loadSections(definedSectionId)
    }

    /**
     * Loads on the IO thread and applies results on the main thread. doFinally runs after both
     * success and error, so the first-load auto-scroll is tried even when loading fails; errors
     * are only printed.
     */
    private fun loadSections(selectAfterLoad: String? = null, doAfterLoad: (() -> Unit)? = null) {
        FavoritesManager.loadFavorites()
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { onSectionsLoaded(selectAfterLoad, doAfterLoad, it) }
            .doOnError(::logLoadError)
            .doFinally(::autoScrollOnFirstLoad)
            .subscribe(ObserverAdapter())
    }

    private fun onSectionsLoaded(
        sectionToSelectId: String?,
        doAfterLoad: (() -> Unit)?,
        data: FavoritesAndOptOuts,
    ) {
        val sections = data.userFavorites
        // Position and section are captured before setSections, because the new list can shift
        // indices and the old selection must be found again by id.
        val onCreateBoardPage = adapter.currentPosition == adapter.lastIndex
        val currentSection = adapter.getSectionAt(adapter.currentPosition)
        adapter.setSections(sections)
        hasSections = true
        when {
            sectionToSelectId != null -> {
                adapter.indexOfSection(sectionToSelectId).let {
                    // An explicit id wins over staying on create-board or on the previous section;
                    // the pager moves only when the lookup doesn't return -2.
                    if (it != -2) {
                        viewPager.setCurrentItem(it, false)
                    }
                }
            }
            onCreateBoardPage -> viewPager.setCurrentItem(adapter.lastIndex, false)
            currentSection != null -> {
                // Accepts only indices inside the section list: with 5 sections, indices 0 to 4
                // are used and 5 or -1 leave the pager where it is.
                adapter.indexOfSection(currentSection.remoteId, false).let {
                    if (it >= 0 && it < sections.size) {
                        viewPager.setCurrentItem(it, false)
                    }
                }
            }
        }
        // Runs after selection, so callbacks such as refreshNewlyAdded see the updated pages.
        doAfterLoad?.invoke()
    }

    private fun logLoadError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private var carouselAutoScrolled = false
    /**
     * Runs at most once per instance and only while locked: it jumps to page 0, then after a 1000
     * ms delay animates to the last page over 1500 ms.
     */
    private fun autoScrollOnFirstLoad() {
        if (isScrollLocked && !carouselAutoScrolled) {
            carouselAutoScrolled = true
            viewPager.setCurrentItem(0, false)
            viewPager.scrollToItem(adapter.lastIndex, 1500, 1000)
        }
    }

    private fun refreshNewlyAdded() {
        // Cleared before scrolling so a later reload doesn't replay the same section.
        val (remoteId, canPersonalize) = newlyAddedSection ?: return
        newlyAddedSection = null
        // Jumps to the last page, then animates back to the new section; the block runs when that
        // scroll finishes.
        viewPager.setCurrentItem(adapter.lastIndex, false)
        viewPager.scrollToItem(
            item = adapter.indexOfSection(remoteId),
            duration = 1500,
        ) {
            val section = adapter.getSectionAt(viewPager.currentItem)
            // A personalizable section is marked published and opens the topic picker, which leads
            // into the add-magazine prompt. Otherwise a board's info is fetched without waiting,
            // and the prompt shows at once.
            if (canPersonalize && section != null) {
                section.isPublished = true
                TopicPickerSheet.launcher.show(
                    activity,
                    section,
                    UsageEvent.MethodEventData.cover,
                    "find_your_passion",
                ) { showAddMagazinePrompt() }
            } else {
                if (section != null && section.isBoard) {
                    FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                        .subscribeOnIo()
                        .subscribe(ObserverAdapter())
                }
                showAddMagazinePrompt()
            }
        }
    }

    /**
     * Does nothing unless locked. Cancel, OK and Back in the dialog all clear the lock; Back also
     * scrolls to page 0 over 1500 ms.
     */
    private fun showAddMagazinePrompt(delay: Long = 0) {
        if (!isScrollLocked) {
            return
        }
        viewPager.scrollToItem(
            item = adapter.lastIndex,
            duration = 1500,
            delay = delay,
        ) {
            val resumeAndExit = { isScrollLocked = false }
            AdTracker.trackPromptShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            ActionDialog.factory.createFromResId(
                activity,
                R.string.first_launch_add_another_magazine_dialog_title,
                R.string.first_launch_add_another_magazine_dialog_body,
            ).also {
                it.setOnCancel(resumeAndExit)
                it.setPrimaryActionRes(R.string.btn_ok) {
                    AdTracker.trackPromptAccepted(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    resumeAndExit()
                }
                it.setSecondaryActionRes(R.string.btn_back) {
                    resumeAndExit()
                    viewPager.scrollToItem(0, 1500)
                }
            }.show()
        }
    }

    /**
     * Logs the tap as an edit_home event before opening the edit sheet.
     */
    private fun onEditHomeClicked(v: View) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general,
        )
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.submit()
        HomeEditSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /**
     * Other favorites states are ignored; after the reload, a newly added board is revealed and
     * any deferred tooltip is retried.
     */
    private fun onSectionsInvalid(event: FavoritesManager.FavoritesState) {
        if (event is FavoritesManager.FavoritesState.Loaded) {
            loadSections {
                refreshNewlyAdded()
                if (showSearchTooltip) {
                    showSearchTooltipIfNeeded()
                }
            }
        }
    }

    /**
     * Compares by reference, so events from other activities are dropped.
     */
    private fun isFromThisActivity(event: AppStateHelper.LoadingEvent) = event.activity === activity

    private var wasBackgrounded = false
    /**
     * Every Show event requests a section refresh; current content is dismissed only when a Hide
     * came first, so the first Show doesn't dismiss anything.
     */
    private fun onAppStateEvent(event: AppStateHelper.LoadingEvent) {
        if (event is AppStateHelper.LoadingEvent.ShowEvent) {
            adapter.requestSectionRefresh()
            if (wasBackgrounded) {
                val currentContent = adapter.getContentAt(adapter.currentPosition)
                currentContent?.dismiss()
                wasBackgrounded = false
            }
        } else if (event is AppStateHelper.LoadingEvent.HideEvent) {
            // Remember that the app went to the background.
            wasBackgrounded = true
        }
    }

    /**
     * Alpha fades with the position's place between 0 and 0.8; at 0.8 or beyond the button is made
     * invisible regardless of alpha.
     */
    private fun onScrollPositionChanged(position: Float) {
        editHomeButton.alpha = 1F - inverseLerp(position, 0F, 0.8F)
        editHomeButton.visibility = if (position >= 0.8F) View.INVISIBLE else View.VISIBLE
    }

    private var pendingAction: (() -> Unit)? = null
    /**
     * A user with pending account details sees a login primer. Accepting stores a retry as
     * pendingAction and starts login with request 1337; a failed login clears the retry. Custom
     * boards open the magazine options; topics create a board remotely; anything else becomes a
     * local board Section.
     */
    private fun createBoard(topic: TopicInfo) {
        if (SignInManager.hasPendingAccountDetails()) {
            AdTracker.trackPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            ActionDialog.factory.createFromResId(
                activity,
                R.string.login_primer_title,
                R.string.login_primer_body,
            ).also {
                it.setPrimaryActionRes(R.string.action_log_in_or_sign_up) {
                    AdTracker.trackPromptAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                    pendingAction = { createBoard(topic) }
                    AccountLoginActivity.launcher.startForResult(
                        activity = activity,
                        signInIntention = "boards",
                        hasFullyRenderedAccountProfile = false,
                        requestCode = 1337,
                    ) { loginResult ->
                        if (!loginResult.ok()) {
                            pendingAction = null
                        }
                    }
                }
                it.setSecondaryActionRes(R.string.btn_back)
            }.show()
            return
        }
        if (topic is BoardsRecyclerView.CustomBoardInfo) {
            MagazineActions.showCreateMagazineOptions(activity, true, "home_carousel", topic.remoteid)
        } else {
            // Dismissed in doAfterTerminate, so the loading dialog closes on both success and
            // error.
            val creatingBoardDialog = LoadingDialog().apply {
                setMessage(R.string.creating_magazine)
                show(this@HomeCarouselView.activity, "creating_board")
            }
            // Only the topic path reports creation usage with success 1 or 0; both paths then go
            // through onTopicSectionLoaded to add the favorite.
            val createBoardObservable = if (topic.isTopic) {
                FlipboardManager.instance.flapClient
                    .api
                    .createBoardFromTopic(topic.title, topic.remoteid, listOf(topic.remoteid))
                    .map(::sectionFromBoards)
                    .doOnNext { onTopicBoardCreated(topic, it) }
                    .doOnError(::onBoardCreateFailed)
            } else {
                Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
            }
            // Creation runs on the IO thread; any error from creation or from adding the favorite
            // reaches onCreateBoardError on the main thread.
            createBoardObservable.subscribeOnIo()
                .flatMap { onTopicSectionLoaded(topic, it) }
                .observeOnMainThread()
                .doAfterTerminate { creatingBoardDialog.dismiss() }
                .doOnError { onCreateBoardError(topic, it) }
                .subscribe(ObserverAdapter())
        }
    }
    /**
     * Uses the first result only; an empty result list makes first() throw, and that error reaches
     * the error handlers.
     */
    private fun sectionFromBoards(boardResponse: BoardsResponse) = Section(boardResponse.results.first())

    /**
     * rootTopic is set here so that onTopicSectionLoaded can follow the originating topic.
     */
    private fun onTopicBoardCreated(topic: TopicInfo, section: Section) {
        section.meta.rootTopic = topic.remoteid
        SectionEvents.bus.post(BoardRequest(FlipboardManager.instance.user, section.remoteId))
        MagazineActions.submitMagazineUsage("topical_board", 1, "home_carousel", section.tocSection)
    }

    private fun onBoardCreateFailed(throwable: Throwable) {
        MagazineActions.submitMagazineUsage("topical_board", 0, "home_carousel")
    }

    private fun onTopicSectionLoaded(topic: TopicInfo, section: Section): Observable<FavoritesAndOptOuts> {
        val createEvent = FirstLaunchController.createCategoryEvent(UsageEvent.EventAction.exit)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.success, 1)
        createEvent.submit()
        // Only boards with a rootTopic, set in onTopicBoardCreated, resolve a topic section; that
        // topic is followed only when the user isn't following it yet.
        val shouldExitOn = section.meta.rootTopic?.let {
            FlipboardManager.instance.user.getOrCreateSectionById(it)
        }
        if (shouldExitOn != null && !shouldExitOn.isFollowing) {
            FlipboardManager.instance.user.addSectionAsync(
                shouldExitOn,
                true,
                true,
                "find_your_passion",
                null,
                null,
                null,
                null,
            )
        }
        return FavoritesManager
            .addFavorite(section, "board_creation")
            .doOnNext { onBoardSectionReady(section, topic, it) }
            .doOnError { logBoardFailure(section, it) }
    }

    /**
     * canPersonalize is true only for a topic whose customizationType isn't "none"; for example, a
     * topic with "none" skips the picker in refreshNewlyAdded.
     */
    private fun onBoardSectionReady(section: Section, topic: TopicInfo, favoritesData: FavoritesAndOptOuts) {
        if (isScrollLocked) {
            SignInManager.trackFirstLaunch("firstlaunch")
        }
        newlyAddedSection = NewlyAddedSection(
            remoteId = section.remoteId,
            canPersonalize = topic.isTopic && topic.customizationType != "none",
        )
        MagazineActions.logMagazineEdit(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
    }

    private fun logBoardFailure(section: Section, error: Throwable) {
        MagazineActions.logMagazineEdit(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
    }

    /**
     * A MessageStateException shows the favorites-full alert, whose callback retries createBoard;
     * any other error shows a generic dialog and prints the trace.
     */
    private fun onCreateBoardError(topic: TopicInfo, throwable: Throwable) {
        if (throwable is MessageStateException) {
            showFavoritesFullAlert(activity, topic.title) { createBoard(topic) }
        } else {
            DialogBuilder().also {
                it.setTitle(R.string.report_issue_type_err)
                it.setMessage(R.string.sign_in_error_desc)
                it.show(activity, "error_creating_board")
            }
            throwable.printStackTrace()
        }
    }

    /**
     * True raises the pager and false raises the header; nothing happens when the requested view
     * is already in front.
     */
    private fun prioritizeOverlayRelatedContentView(bringPagerToFront: Boolean) {
        if (!bringPagerToFront && !isHeaderInFront) {
            headerWrapper.bringToFront()
            isHeaderInFront = true
        } else if (bringPagerToFront && isHeaderInFront) {
            viewPager.bringToFront()
            isHeaderInFront = false
        }
    }

    companion object {
        /**
         * Shared across instances; see the refresh throttle in init.
         */
        private var lastRefreshTime: Long = 0
        private const val SAVED_SECTION_ID = "saved_section_id"
        private const val SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private const val SECTION_PRESENTER = "section_presenter"
        private const val SECTION_PRESENTER_PAGE = "section_presenter_page"
    }
}
