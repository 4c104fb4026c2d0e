/*
 * Shows a local TV news section chosen from a list of locations. onCreate loads the location
 * sections off the main thread, and onSectionsLoaded then fills a spinner, picks an index, and
 * adds an embedded SectionView for that section into the content container. The presenter arrives
 * asynchronously, so the lifecycle callbacks guard against it being absent: a resume that happens
 * first is stored in resumePending and replayed on load. Choosing a different location saves it
 * and relaunches this activity; the new instance then finishes the older ones.
 */
package flipboard.activities

import actions.TvLocalLocations
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.feed.holders.SectionView
import app.resources.R.color as ColorRes2
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.ObserverAdapter

/**
 * An activity for the user's local TV news.
 */
class FlipboardLocalTvActivity : BaseActivity() {

    private val contentView: ViewGroup by bindView(IdRes.local_tv_content)
    private val loadingView: ProgressBar by bindView(IdRes.local_tv_loading)
    private val spinner: Spinner by bindView(IdRes.local_tv_spinner)
    private val locationSelectorContainer: View by bindView(IdRes.local_tv_location_selector)
    private val backButton: View by bindView(IdRes.local_tv_back_button)
    private val followButton: FollowButton by bindView(IdRes.local_tv_follow_button)

    private val sectionViewModel: SectionActivity.SectionViewModel by lazy { ViewModelProvider(this).get(SectionActivity.SectionViewModel::class.java) }
    private var sectionPresenter: SectionView? = null
    /**
     * Set when onResume runs while sectionPresenter is still null, and cleared either by onPause
     * or when onSectionsLoaded applies the deferred loading state.
     */
    private var resumePending: Boolean = false
    /**
     * Set in onStop so the next onStart can tell a return from a stop apart from the first start.
     */
    private var wasStopped: Boolean = false

    /**
     * Assigned together with sectionPresenter in onSectionsLoaded, so it stays null if no section
     * was built, and markItemRead then receives null.
     */
    private var section: Section? = null

    companion object {
        fun launch(activity: Activity, useTransition: Boolean = false) = start(activity, useTransition)

        fun start(activity: Activity, useTransition: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            // This extra makes the new instance's onStart finish every other instance of this
            // activity, so switching location replaces the screen instead of stacking copies.
            intent.putExtra("should_finish_other_section_activities", true)
            activity.startActivity(intent)
            if (useTransition) {
                // Both animations are set to 0, which suppresses the transition when the activity
                // restarts for a new location.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBottomSheetEnabled(true)
        setContentView(ResourceIdsK.activity_local_tv)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(ColorRes2.loading_indicator), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener(this::onBackClicked)
        sectionViewModel.setNavFrom("flipboard_tv_home")
        TvLocalLocations.sections
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext {
                    onSectionsLoaded(savedInstanceState, it)
                }
                .doOnError {
                    onSectionsError(it)
                }
                .subscribe(ObserverAdapter())
    }

    override fun onDestroy() {
        sectionPresenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        sectionPresenter?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        // When sectionPresenter is null, the branch after the Elvis operator records the resume so
        // that onSectionsLoaded can call setLoadingState(true, true) later.
        sectionPresenter?.setLoadingState(true, true) ?: let { resumePending = true }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // The delayed block removes the extra when it runs, so a later onStart on the same
            // intent does not repeat the cleanup.
            FlipboardManager.instance.postDelayedFunctionLong(300) {
                // Finish any other instance of this activity once this one is up.
                forEachActivity(FlipboardLocalTvActivity::class.java) {
                    // The identity check spares this instance, which matters because it is also a
                    // FlipboardLocalTvActivity.
                    if (it !== this) {
                        it.finish()
                    }
                }
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        if (wasStopped) {
            // This runs only on a restart after onStop, not on the first start, because wasStopped
            // is false until a stop happens.
            sectionPresenter?.dismiss()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    override fun getScreenName() = "section"

    fun getFeedItems() = sectionPresenter?.feedItems

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onSectionsLoaded(savedInstanceState: Bundle?, sections: List<ValidSectionLink>) {
        loadingView.setVisibility(View.GONE)

        val locations = TvLocalLocations
        // The local index wins, then the saved selection, then 0. For example, findLocalIndex()
        // returning -1 with selectedIndex 2 gives 2.
        val userSelectedIndex = if (locations.findLocalIndex() > -1) locations.findLocalIndex() else if (locations.selectedIndex > -1) locations.selectedIndex else 0
        val adapter = ArrayAdapter<String>(this, ResourceIdsK.simple_spinner_item_dark, sections.map { it.title })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
        // The selection is set before the listener is attached, and the position check below
        // ignores reports of this initial index.
        spinner.setSelection(userSelectedIndex)
        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only a different position saves the location and relaunches with transitions
                // off. The new instance then finishes this one.
                if (position != userSelectedIndex) {
                    locations.saveLocalLocation(position)
                    start(this@FlipboardLocalTvActivity, true)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        })
        locationSelectorContainer.setVisibility(View.VISIBLE)

        // getOrNull guards against an index past the end: a saved index of 5 with 3 sections
        // builds no section or presenter, yet the selector stays visible.
        val sectionLink = sections.getOrNull(userSelectedIndex)
        if (sectionLink != null) {
            val section = FlipboardManager.instance.user.getOrCreateSection(sectionLink.remoteId, null, sectionLink.title, sectionLink.service, null, false)
            followButton.setSection(section)
            followButton.setFollowingButtonCentered(true)
            followButton.from = "flipboard_tv_home"
            val sectionPresenter = SectionView(this, sectionViewModel, section, "flipboard_tv_home", false, false, embedded = true)
            // savedInstanceState is the Bundle captured by the subscription in onCreate.
            sectionPresenter.restoreState(savedInstanceState)
            contentView.addView(sectionPresenter.getAnchorView())
            // This replays a resume that happened before the sections finished loading.
            if (resumePending) {
                resumePending = false
                sectionPresenter.setLoadingState(true, true)
            }
            this.sectionPresenter = sectionPresenter
            this.section = section
        }
    }

    private fun onSectionsError(e: Throwable) {
        // On failure, only the progress bar is hidden. The location selector stays hidden and no
        // presenter is created.
        loadingView.setVisibility(View.GONE)
    }

}
