/*
 * Hosts the home carousel and its bottom navigation, or, on a first launch, sends the user to the
 * briefing or first-launch screen and finishes. onCreate reads launch extras into a
 * ViewModel-backed CarouselViewState, builds a HomeCarouselView, and wraps it in a
 * BottomNavController whose view becomes the content; later queries, back presses and new intents
 * go through that controller. The companion builds launch intents by turning a LaunchTarget into
 * target, section-id, page-index and content-guide extras, which onCreate and onNewIntent read
 * back. A static performance trace started in onCreate is closed by the first addTraceAttributes
 * call.
 */
package flipboard.gui.board

import actions.BriefingPlusLauncher
import actions.LocationPrompter
import actions.SectionSettings
import actions.UserCommSeenStore
import actions.UserCommsPresenter
import actions.bindToActivity
import analytics.ScreenTracker
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.perf.metrics.Trace
import app.common.popIntExtra
import app.common.popStringExtra
import experiments.SearchTopicsFeature
import flipboard.activities.FlipboardActivity
import flipboard.app.TabletFeatureFlags
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.ServiceUpdateDialogs
import flipboard.util.FlipLog
import flipboard.util.FlipboardNavigator
import observers.ObserverAdapter
import app.onboarding.NglExperiment
import perf.PerfTrace
import ui.toc.TableOfContentsView
import app.ui.SectionStateViewModel
import app.usage.AdTracker
import app.viewhistory.ViewHistoryHelper

class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Being a ViewModel from ViewModelProvider, this state outlives configuration changes such as
     * rotation, so fields set here persist while the activity is recreated.
     */
    class CarouselViewState : SectionStateViewModel(), SectionSettings, TableOfContentsView.TableOfContentsModel {
        override var isEnabled: Boolean = false
        var isHomeVisible: Boolean = false
        override val sectionTitles: MutableMap<Section, String> = mutableMapOf()
        override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        override val sectionStyles = mutableMapOf<Section, SectionTracker>()
        override val selectedSectionId = "home_carousel"
        var title: CharSequence = ""
        override var sortOrder: TableOfContentsView.SectionGroup = TableOfContentsView.SectionGroup.ALL
        override var viewMode: TableOfContentsView.SortMode = TableOfContentsView.SortMode.USER_DEFINED
        var target: String? = null
        var targetSectionId: String? = null
        var targetPageIndex: Int = 0
        private var initialized = false

        /**
         * Runs the block only the first time for this ViewModel instance, so launch extras are
         * applied once and a recreated activity keeps the page and target it already had.
         */
        fun initialize(initialization: CarouselViewState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    /**
     * Target to extras mapping used by createIntentForTarget: TargetPageTwo gives page index 1,
     * ContentGuideTarget 2, TargetPageOne 3, TargetPageThree 4, and anything else 0.
     * CoverStoriesTarget is a SectionTarget, so it yields target "section", section id
     * "auth/flipboard/coverstories" and page index 0.
     */
    sealed class LaunchTarget {
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class CreateBoardTarget : LaunchTarget()
        open class SectionTarget(val sectionId: String) : LaunchTarget()
        class TargetPageOne(): LaunchTarget()
        class TargetPageTwo(): LaunchTarget()
        class TargetPageThree(): LaunchTarget()
        class ContentGuideTarget(val groupId: String? = null) : LaunchTarget()
    }

    /**
     * Lazy, so the ViewModel is looked up only when onCreate or createViewModel first touches it.
     */
    private val viewState: CarouselViewState by lazy { ViewModelProvider(this).get(CarouselViewState::class.java) }
    override fun createViewModel(): CarouselViewState = viewState

    /**
     * Both flags are cleared in onPause, so the startup prompt chain in onResume can run only on
     * the first resume after a startup launch.
     */
    private var firstLaunch = false
    private var fromStartup = false

    private lateinit var homeCarouselPresenter: HomeCarouselView
    private lateinit var bottomNavUiPresenter: BottomNavController

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationPrompter.onLocationSettingsResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the measured time includes activity setup; the trace
        // lives in the companion and is stopped from addTraceAttributes.
        homeFeedTrace = PerfTrace.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        firstLaunch = navFrom == "firstlaunch"
        fromStartup = navFrom == "startup"
        val flipboardManager = FlipboardManager.instance
        // The first-launch path finishes and returns before either presenter is assigned.
        if (flipboardManager.isFirstLaunch()) {
            if (flipboardManager.isBoxer) {
                BriefingPlusLauncher.openBriefingPlus(this, navFrom, "briefing_plus_unknown")
            } else {
                // Set a preference to show the smart link message if they go from First Launch to Main Feed
                GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()

                val firstLaunchIntent = FlipboardNavigator.getFirstLaunchIntent(this)
                // Copies this intent's extras onto the first-launch intent so that screen receives
                // the same launch data.
                firstLaunchIntent.putExtras(intent)
                startActivity(firstLaunchIntent)
            }
            finish()
            return
        } else {
            setBottomSheetEnabled(true)
        }
        // Target extras are read inside initialize, so after recreation the ViewModel keeps its
        // earlier values and the extras are not applied again.
        viewState.initialize {
            targetPageIndex = intent.popIntExtra("extra_target_page_index", 0)
            target = intent.popStringExtra("extra_home_carousel_target")
            targetSectionId = intent.popStringExtra("extra_home_carousel_target_section_id")
        }
        // HomeCarouselView is built first because BottomNavController takes it as a constructor
        // argument.
        homeCarouselPresenter = HomeCarouselView(this, viewState, savedInstanceState)
        val contentGuideGroupId = intent.getStringExtra("extra_content_guide_target_group_id")
        bottomNavUiPresenter = BottomNavController(this, viewState, homeCarouselPresenter, contentGuideGroupId)
        setContentView(bottomNavUiPresenter.contentView)
        swipeEnabled = false
        // An open bottom sheet is dismissed and the press reported as handled; otherwise the nav
        // controller decides whether it consumes the press.
        registerBackPressListener {
            when {
                bottomSheet.isSheetShowing -> {
                    bottomSheet.dismissSheet()
                    true
                }
                else -> bottomNavUiPresenter.onBackPressed()
            }
        }

        // Launched from the widget: track the cover stories deep link
        if (intent.popStringExtra("launch_from") == "widget") {
            AdTracker.trackLaunchDeepLink(intent, "auth/flipboard/coverstories", null, null)
        }

        // Refresh the user info when the cover stories are due
        val user = FlipboardManager.instance.user
        // Passes the current wall-clock time so the user object can compare it against its
        // cover-stories refresh schedule.
        if (user.shouldRefreshCoverStories(System.currentTimeMillis())) {
            user.fetchUserInfo(null)
        }

        ScreenTracker.trackScreen(this, "home_carousel")
    }

    override fun getScreenName(): String {
        return bottomNavUiPresenter.getCurrentPageName()
    }

    fun getSection(): Section? {
        return bottomNavUiPresenter.getCurrentSection()
    }

    fun getFeedItems(): List<FeedItem>? {
        return bottomNavUiPresenter.getDisplayedFeedItems()
    }

    override fun onDestroy() {
        // Guard needed because the first-launch path in onCreate finishes without assigning the
        // controller.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.destroy()
        }
        super.onDestroy()
    }

    /**
     * Only the page index, content-guide group and nav source are taken from the new intent; a
     * missing page index falls back to 0.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val targetPageIndex = intent.popIntExtra("extra_target_page_index", 0)
        val contentGuideGroupId = intent.popStringExtra("extra_content_guide_target_group_id")
        val navFrom = intent.popStringExtra("flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.showPage(targetPageIndex, contentGuideGroupId, navFrom)
        }
    }

    override fun onPause() {
        firstLaunch = false
        fromStartup = false
        super.onPause()
    }

    override fun onUiReady() {
        super.onUiReady()
        homeCarouselPresenter.runPendingAction()
    }

    override fun onResume() {
        super.onResume()
        ServiceUpdateDialogs.showUpdateOrRatePrompt(this)
        // Posted so the checks run after the current UI work on the main thread. The when tries
        // each condition in order and stops at the first that returns true, so at most one branch
        // body runs per resume and later prompt checks are not called; the second set applies only
        // when launched from startup and not from first launch.
        rootView.post {
            when {
                TabletFeatureFlags.tryShowGdprPrompt(this) -> {
                    FlipLog.d { "attempting to show GDPR consent prompt" }
                }
                !firstLaunch && fromStartup -> when {
                    maybeShowSearchTopicsHint() -> {
                        FlipLog.d { "Showing search more topics hint" }
                    }
                    LocationPrompter.maybeShowPrompt(this, "app_launch") -> {
                        FlipLog.d { "showing local topics prompt" }
                    }
                    NglExperiment.maybeShowOptInPrompt(this) -> {
                        FlipLog.d { "showing NGL toggle edu" }
                    }
                    // The condition only checks the seen store; this branch records the comm as
                    // shown rather than displaying anything here.
                    !UserCommSeenStore.hasSeenUserComm("personalize_for_you") -> {
                        UserCommsPresenter.markShown("personalize_for_you")
                    }
                    bottomNavUiPresenter.showProfileEdu(ViewHistoryHelper::showHomeEduTooltip) -> {
                        FlipLog.d { "Showing view history EDU" }
                    }
                    // Second GDPR attempt passes true, which the log text describes as forcing the
                    // consent library.
                    TabletFeatureFlags.tryShowGdprPrompt(this, true) -> {
                        FlipLog.d { "attempting to show GDPR consent prompt, forcing a use of the consent library" }
                    }
                }
            }
        }
        // Subscribes on every resume and reacts only to "follow_tab_tip_id", anchoring that tip to
        // the TOC nav view.
        UserCommsPresenter.userCommEvents.asObservable().bindToActivity(this)
            .doOnNext {
                when (it) {
                    "follow_tab_tip_id" -> UserCommsPresenter.showUserComm(this, "follow_tab_tip_id", bottomNavUiPresenter.getTocNavView())
                }
            }
            .subscribe(ObserverAdapter())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * Returns true whenever the feature is on and the tooltip is unseen, even if the presenter
     * then shows nothing, which still ends the onResume prompt chain.
     */
    private fun maybeShowSearchTopicsHint(): Boolean {
        if (SearchTopicsFeature.isEnabled && !UserCommSeenStore.hasSeenUserComm("search_more_topics_tooltip")) {
            homeCarouselPresenter.showSearchTooltipIfNeeded()
            return true
        } else {
            return false
        }
    }

    companion object {
        /**
         * Same result as createIntent, with no launch target.
         */
        fun buildIntent(context: Context, navFrom: String) = createIntent(context, navFrom)

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            return createIntentForTarget(context, navFrom)
        }

        @JvmStatic
        fun createIntentForTarget(context: Context, navFrom: String, target: LaunchTarget? = null): Intent {
            return Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                // Clearing the task makes this activity the root of a fresh task, dropping any
                // screens already stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                // Putting the section id happens as a side effect inside the when before "section"
                // is returned as the target value; non-section, non-board targets store null.
                putExtra("extra_home_carousel_target", when (target) {
                    is LaunchTarget.CreateBoardTarget -> "create_board"
                    is LaunchTarget.SectionTarget -> run {
                        putExtra("extra_home_carousel_target_section_id", target.sectionId)
                        "section"
                    }
                    else -> null
                })

                putExtra("extra_target_page_index", when (target) {
                    is LaunchTarget.TargetPageTwo -> 1
                    is LaunchTarget.TargetPageOne -> 3
                    is LaunchTarget.TargetPageThree -> 4
                    is LaunchTarget.ContentGuideTarget -> run {
                        // A null groupId is stored as a null extra; the page index is still 2.
                        putExtra("extra_content_guide_target_group_id", target.groupId)
                        2
                    }
                    else -> 0
                })
            }
        }

        /**
         * Static, so one trace is shared by all instances and survives the activity being
         * recreated.
         */
        private var homeFeedTrace: Trace? = null

        /**
         * Synchronized so concurrent callers cannot stop the trace twice; the first call adds
         * attributes and stops it, and later calls do nothing because the field is cleared to
         * null.
         */
        @Synchronized
        fun addTraceAttributes(addAttributes: Trace.() -> Unit) {
            homeFeedTrace?.let {
                it.addAttributes()
                it.stop()
            }
            homeFeedTrace = null
        }
    }
}
