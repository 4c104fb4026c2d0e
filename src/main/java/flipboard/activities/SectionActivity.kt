/*
 * Displays one section's feed. The section is looked up by the id in the launch intent and shown
 * through a SectionPresenter on non-phone devices when the section needs no refresh, or through a
 * QuaraVanView built with the activity's view model otherwise. onCreate either binds at once or
 * first requests a feed update and waits on the section's item events for an end marker or error.
 * The single bound presenter is driven by the lifecycle callbacks: resume and pause toggle its
 * loading state, save and restore carry its state bundle, and destroy releases it. For a
 * single-URL section whose first valid item is preselected, that item is opened directly and the
 * activity finishes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import actions.SectionSettings
import actions.bindTo
import app.common.getColorCompat
import app.common.observeOnMainThread
import ads.UndoableFeedPage
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.quaravan.QuaraVanView
import app.ui.SectionStateViewModel
import flipboard.app.TabletFeatureFlags
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.FeedItemMenu
import flipboard.gui.section.GroupMagazineManager
import flipboard.gui.section.SectionPresenter
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SectionItemNavigator
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.BaseSource
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdateRequest
import flipboard.service.User2
import flipboard.service.UserActionRequest
import flipboard.toolbox.usage.UsageEvent
import observers.ObserverAdapter
import io.reactivex.rxjava3.disposables.Disposable

class SectionActivity : FlipboardActivity() {
    private val contentView by bindView<ViewGroup>(IdRes.sectionRoot)
    private val loadingView by bindView<ProgressBar>(IdRes.sectionLoading)

    private lateinit var section: Section
    /**
     * Set in onStop and read in onStart, so the presenter is dismissed only when the activity
     * comes back from a stopped state.
     */
    private var wasStopped = false
    private var mockHomeCarousel = false
    private var presenter: UndoableFeedPage? = null
    /**
     * Records that onResume ran before any presenter existed; bindSectionView consumes it to start
     * loading once a presenter is built, and onPause clears it.
     */
    private var resumePending = false
    /**
     * Holds the item-event subscription made in onCreate; bindSectionView disposes it so a later
     * end marker or error event cannot bind a second section view.
     */
    private val itemSubscriptions = mutableListOf<Disposable>()
    /**
     * Lives for the whole activity and is disposed only in onDestroy.
     */
    private val sectionSubscriptions = mutableListOf<Disposable>()
    private val toolbarState = object { var state = 0 }

    /**
     * Obtained through ViewModelProvider, so its flags and maps outlive a configuration change of
     * the activity.
     */
    class SectionViewModel : SectionStateViewModel(), SectionSettings {
        /**
         * Stays "unknown" until onCreate calls setNavFrom, and is exposed as selectedSectionId.
         */
        private var navFrom = "unknown"
        private val sectionNavFrom = mutableMapOf<Section, String>()

        override var isEnabled: Boolean = false

        /**
         * Returns the same map held in sectionNavFrom, so both names refer to one shared map.
         */
        override val sectionTitles: MutableMap<Section, String>
            get() = sectionNavFrom
        override val sectionFlags = mutableMapOf<Section, Boolean>()

        override val selectedSectionId: String
            get() = navFrom

        fun setNavFrom(navFrom: String) {
            this.navFrom = navFrom
        }

        override val sectionStyles = mutableMapOf<Section, SectionTracker>()
    }

    /**
     * Created on first use; createViewModel returns this same instance, and onCreate sets its
     * navFrom after super.onCreate.
     */
    private val sectionViewModel by lazy {
        ViewModelProvider(this).get(SectionViewModel::class.java)
    }

    override fun getScreenName(): String = "section"

    /**
     * Substring match, so any remoteId containing "singleurl" anywhere counts as a single-URL
     * section.
     */
    private fun isSingleUrlSection(): Boolean {
        return section.remoteId.contains("singleurl")
    }

    private fun showSectionOrItem(savedInstanceState: Bundle?) {
        if (isSingleUrlSection()) {
            val item = section.items.firstOrNull()?.toValidItem()
            // isEnabled is set before opening, so a later call with the same view model falls
            // through to bindSectionView instead of opening the item again.
            if (item != null && item.legacyItem.preselected && !sectionViewModel.isEnabled) {
                sectionViewModel.isEnabled = true
                SectionItemNavigator.openItem(
                    item,
                    section,
                    0,
                    activity = this,
                    shouldLog = true,
                    sourceView = null,
                    navFrom = sectionViewModel.selectedSectionId
                )
                // Finishing without a transition leaves the opened item on screen as if it
                // replaced this activity.
                overridePendingTransition(0, 0)
                finish()
            } else {
                bindSectionView(section, sectionViewModel.selectedSectionId, savedInstanceState)
            }
        } else {
            bindSectionView(section, sectionViewModel.selectedSectionId, savedInstanceState)
        }
    }

    private fun bindSectionView(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        // Binding means content is ready, so the spinner is hidden and detached from the root.
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)

        itemSubscriptions.forEach {
            it.dispose()
        }
        itemSubscriptions.clear()

        // The item is searched only when the nav-from section is found among the user's sections;
        // otherwise both stay null.
        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        val navFromSection = navFromSectionId?.let {
            FlipboardManager.instance.user.findSectionByRemoteId(it)
        }
        val navFromItemId = intent.getStringExtra("extra_nav_from_item_id")
        val navFromItem = navFromSection?.findItem(navFromItemId)
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)

        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        val socialCardHost = openSocialCard

        // Tabs are on when any one of the three conditions holds.
        val tabsEnabled = openedFromSeneca || launchedFromSamsung || !launchedByFlipboard

        val sectionFilter = intent.getSerializableExtra(
            "flipboard_filter"
        ) as UsageEvent.Filter?

        val sectionView: View = if (!FlipboardManager.instance.isPhone() && !section.shouldRefresh()) {
            // This branch runs on non-phone devices when the section reports no need to refresh;
            // the toolbar is hidden for local-only users and dynamic loading is off for read-only
            // sections.
            val toolbarEnabled = FlipboardManager.instance.user.isLocalOnly.not()
            val canLoadDynamic = section.isReadOnly.not()
            val feedHost = SectionPresenter(
                navFrom,
                navFromSection = navFromSection,
                navFromItem = navFromItem,
                filter = sectionFilter,
                isInSectionActivity = true,
                section = section,
                showToolbar = toolbarEnabled,
                canLoadDynamic = canLoadDynamic,
                tabsEnabled = tabsEnabled,
                isHomeFeed = false,
                mockHomeCarousel = mockHomeCarousel,
                openSocialCard = socialCardHost,
                ownsFlipView = true,
                activityProvider = { this }
            )

            // The presenter's pager is registered as the activity's flip view before the presenter
            // is stored.
            setFlipView(feedHost.pager)
            presenter = feedHost
            feedHost.contentView
        } else {
            if (section.isBundle || section.nglFeedConfig != null) {
                toolbarState.state = 2
            }

            // Phones, and sections that need a refresh, use this view, which also receives the
            // view model and the section content offset in pixels.
            QuaraVanView(
                this,
                sectionViewModel,
                section,
                navFrom,
                navFromSection,
                navFromItem,
                sectionFilter,
                tabsEnabled,
                mockHomeCarousel,
                socialCardHost,
                resources.getDimensionPixelSize(DimenRes.sectionContentOffset),
                true
            ).also {
                presenter = it
            }.getContentView()
        }

        // State is restored after the view is attached; on a fresh start restoreState receives
        // null.
        findViewById<ViewGroup>(IdRes.sectionContent).addView(sectionView)
        presenter?.restoreState(savedInstanceState?.getBundle("section_presenter"))

        // onResume already ran with no presenter, so loading is started here instead.
        if (resumePending) {
            resumePending = false
            presenter?.setLoadingState(true, true)
        }
    }

    override fun createViewModel() = sectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // An activity that is already finishing skips all setup and restores no state, leaving
        // section uninitialized; onDestroy checks for that.
        if (isFinishing) {
            super.onCreate(null)
            return
        }

        val sectionId: String
        (intent.run {
            // A missing section id throws here; the section is resolved before super.onCreate
            // runs.
            sectionId = requireNotNull(getStringExtra("extra_section_id"))
            section = FlipboardManager.instance.user.getSectionById(sectionId)
            getStringExtra("extra_nav_from") ?: "unknown"
        }).also { navFrom ->
            super.onCreate(savedInstanceState)

            // The mock carousel needs both the intent flag and an internal package build.
            val isMockCarouselEnabled = FlipboardManager.instance.run {
                intent.getBooleanExtra("mock_home_carousel", false) && isInternalPackage
            }

            mockHomeCarousel = isMockCarouselEnabled
            sectionViewModel.setNavFrom(navFrom)
        }

        setBottomSheetEnabled(true)
        setContentView(LayoutRes.activitySection)

        loadingView.indeterminateDrawable.setColorFilter(
            getColorCompat(this, ColorRes2.loadingIndicator),
            PorterDuff.Mode.SRC_IN
        )

        sectionSubscriptions.add(
            FeedItemMenu.createItemActionObservable(this, contentView)
        )

        // Section changes are handled on the main thread; see onSectionChanged for which ones act.
        sectionSubscriptions.add(section.sectionChangedObservable.observeOnMainThread().doOnNext {
            onSectionChanged(this, section, it)
        }.bindTo(this).subscribeWith(ObserverAdapter()))

        // Without a known feed type the section is fetched first and shown once its items arrive
        if (section.feedType == null && section.isReadOnly.not()) {
            itemSubscriptions.add(section.itemEventBus.events().observeOnMainThread().doOnNext {
                onItemEvent(this, savedInstanceState, it)
            }.bindTo(this).subscribeWith(ObserverAdapter()))

            // The refresh flag comes from shouldRefresh and the last argument tells the updater
            // whether this is a single-URL section.
            FeedSectionUpdater.updateFeed(
                section,
                false,
                section.shouldRefresh(),
                isSingleUrlSection()
            )
        } else {
            showSectionOrItem(savedInstanceState)
        }

        // Finishes the activity on any UserActionRequest, or on a SectionUpdateRequest for this
        // section id; this subscription is not kept in sectionSubscriptions.
        User2.eventBus.events().filter {
            matchesSection(sectionId, it)
        }.bindTo(this).observeOnMainThread().doOnNext {
            finishOnEvent(this, it)
        }.subscribe()
    }

    override fun onDestroy() {
        sectionSubscriptions.forEach { it.dispose() }
        sectionSubscriptions.clear()
        // section is unset when onCreate returned early for a finishing activity.
        if (::section.isInitialized) {
            section.adMetrics = null
        }

        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()

        // Cleared so a presenter bound while paused does not start loading.
        resumePending = false
        presenter?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()

        // setLoadingState returns Unit, so the elvis branch runs only when no presenter exists
        // yet; e.g. resuming while the feed is still fetching sets resumePending.
        presenter?.setLoadingState(true, true) ?: run {
            resumePending = true
        }

        // Posted so the prompt check runs after the current view work on the main thread.
        contentView.post { launchHome(this) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        presenter?.saveState()?.let {
            // State is saved only for a non-paged presenter; for a paged one the bundle is dropped
            // and nothing is restored later.
            if (presenter?.isPaged == false) {
                outState.putBundle("section_presenter", it)
            }
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()

        val intent = intent
        // After 300 ms every other SectionActivity is finished, and the extra is removed so a
        // later onStart does not repeat this.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayedFunctionLong(300L) {
                FlipboardActivity.forEachActivity(SectionActivity::class.java) {
                    if (it !== this) {
                        it.finish()
                    }
                }
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        if (wasStopped) {
            // Runs only on the first start after a stop, then resets the flag.
            presenter?.dismiss()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * Null until bindSectionView has created a presenter.
     */
    val feedItems: List<FeedItem>?
        get() = presenter?.feedItems

    val section2: Section
        get() = section

    companion object {
        /**
         * The extras match the keys read in onCreate and bindSectionView; the other flags those
         * methods read are not set here and default to false.
         */
        fun newIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String?,
            navFromItemId: String?,
            shouldFinishOther: Boolean,
            filter: UsageEvent.Filter?
        ): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)

            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("should_finish_other_section_activities", shouldFinishOther)

            return intent
        }

        private fun onSectionChanged(
            activity: SectionActivity,
            section: Section,
            sectionChange: Section.SectionChange
        ) {
            // Only an accepted invite is acted on; other change types are ignored.
            when (sectionChange) {
                is Section.SectionChange.InviteAccepted ->
                    GroupMagazineManager.handleInviteLaunch(
                        activity,
                        section,
                        sectionChange.invite
                    )
            }
        }

        private fun onItemEvent(
            activity: SectionActivity,
            savedInstanceState: Bundle?,
            updateEvent: Section.ItemUpdate
        ) {
            // Both a completed load and a failed one lead to showing the section; other item
            // updates do nothing.
            when (updateEvent) {
                is Section.ItemUpdate.EndMarker,
                is Section.ItemUpdate.ErrorLoaded -> {
                    activity.showSectionOrItem(savedInstanceState)
                }
                else -> {}
            }
        }

        private fun matchesSection(sectionId: String, event: BaseSource): Boolean {
            // Any UserActionRequest matches regardless of section; a SectionUpdateRequest matches
            // only when its section's remoteId equals sectionId.
            return event is UserActionRequest ||
                    (event is SectionUpdateRequest && event.section.remoteId == sectionId)
        }

        private fun finishOnEvent(activity: SectionActivity, event: BaseSource) {
            // The event is not inspected; every event that passed matchesSection finishes the
            // activity.
            activity.finish()
        }

        private fun launchHome(activity: SectionActivity) {
            // Called from the runnable posted in onResume, so the prompt check follows every
            // resume.
            TabletFeatureFlags.tryShowGdprPrompt(activity)
        }
    }
}
