/*
 * Builds the Explore tab view, whose ViewPager2 pages come from a ContentDrawerGroupAdapter and
 * whose TabLayout titles come from that same adapter. Pages appear only when
 * ContentGuideManager.guideSubject emits a guide, and each emission reloads the folders and
 * reselects initialSection. The constructor starts a guide fetch at once if the network is
 * connected. Otherwise it waits for the first NetworkAvailable event, fetches, and then disposes
 * that wait. The search button and a "search_text" intent extra both open SearchPhoneActivity.
 */
package ui.explore

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import actions.bindTo as bindTo2

import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentDrawerGroupAdapter
import flipboard.gui.ScreenTrackable
import flipboard.gui.search.SearchPhoneActivity
import flipboard.io.NetworkAvailable
import flipboard.io.SealedBase
import flipboard.model.ConfigFolder
import flipboard.service.ContentGuideManager
import flipboard.service.ContentGuideResult
import flipboard.service.FlipboardManager
import flipboard.service.StaticFile
import flipboard.service.StaticFileFetcher
import flipboard.toolbox.usage.UsageEvent

import app.resources.R

import app.common.ColorUtils
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.common.subscribeOnIo

import observers.ObserverAdapter
import androidx.core.content.res.ResourcesCompat
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Provides the view contents of the Explore tab, in the form of a sub navigation view which allows the
 * view pager view to scroll between distinct sections.
 */
class ExploreTab(
    private val activity: FlipboardActivity,
    group: ViewGroup?,
    private val initialSection: String?
) : ScreenTrackable {
    private val containerView: View
    private val viewPager: ViewPager2
    private val adapter: ContentDrawerGroupAdapter
    /**
     * Non-null only while waiting for connectivity; it stays null if the network was connected at
     * construction, and is reset to null once onNetworkAvailable fires.
     */
    private var networkSubscription: Disposable? = null

    init {
        containerView = activity.layoutInflater.inflate(R.layout.explore_tab, group, false)
        val exploreTabLayout: TabLayout = containerView.findViewById(R.id.explore_tab_layout)
        viewPager = containerView.findViewById(R.id.explore_tab_view_pager)
        val exploreSearchButton: TextView = containerView.findViewById(R.id.explore_tab_search_button)

        adapter = ContentDrawerGroupAdapter(activity)
        // The adapter must be set before the mediator is attached below, since
        // TabLayoutMediator.attach fails on a ViewPager2 without an adapter.
        viewPager.adapter = adapter

        // The mediator calls setTabTitle for each page position, so tab labels follow the
        // adapter's groups.
        val tabLayoutMediator: TabLayoutMediator = TabLayoutMediator(
            exploreTabLayout,
            viewPager
        ) { tab: TabLayout.Tab, position: Int -> setTabTitle(tab, position) }
        tabLayoutMediator.attach()

        // Work is subscribed on IO but handled on the main thread, so onContentGuideLoaded can
        // touch views safely; every later guide emission repeats the reload.
        ContentGuideManager.guideSubject.events()
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { onContentGuideLoaded(exploreTabLayout, it) }
            .bindTo2(containerView)
            .subscribe(ObserverAdapter())

        if (FlipboardManager.instance.networkManager.isConnected()) {
            StaticFileFetcher.log.debug("%s", "[" + StaticFile.CONTENT_GUIDE.filename + "] Explore Tab: fetching...")
            ContentGuideManager.fetchGuide().subscribe(ObserverAdapter())
        } else {
            StaticFileFetcher.log.debug("%s", "[" + StaticFile.CONTENT_GUIDE.filename + "] Explore Tab: network not available, scheduling for later...")
            // The filter drops every event except NetworkAvailable; the result is kept as a
            // Disposable so onNetworkAvailable can stop listening after the first fetch.
            networkSubscription = FlipboardManager.instance.networkManager.events()
                .subscribeOnIo()
                .filter { isNetworkAvailable(it) }
                .observeOnMainThread()
                .doOnNext { onNetworkAvailable(it) }
                .bindTo2(containerView)
                .subscribeWith(ObserverAdapter()) as Disposable
        }

        val drawable: Drawable? = ResourcesCompat.getDrawable(activity.resources, R.drawable.explore_tab_icon, null)
        drawable?.let {
            // setBounds is required because setCompoundDrawables, unlike the WithIntrinsicBounds
            // variant, draws with the drawable's existing bounds; a null drawable leaves the
            // button without an icon.
            it.colorFilter = ColorUtils.getColorFilter(getThemeValue(activity, R.color.text_body_asphalt))
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        }
        exploreSearchButton.setCompoundDrawables(drawable, null, null, null)
        exploreSearchButton.setOnClickListener { onSearchClicked(it) }

        val intent = activity.intent
        // A search term passed in the launching intent opens search straight away during
        // construction.
        if (intent.hasExtra("search_text")) {
            openSearch(intent.getStringExtra("search_text"))
        }
    }

    private fun setTabTitle(tab: TabLayout.Tab, position: Int) {
        tab.setText(adapter.getGroupIdAt(position))
    }

    /**
     * After the [guide] is loaded we should populate the child navigation with all of the
     * different [ConfigFolder] items, each representing a page of explore content.
     */
    private fun onContentGuideLoaded(exploreTabLayout: TabLayout, guide: ContentGuideResult) {
        adapter.setConfigFolders(guide.guide.sections)

        // Scrolls the tab strip back to its start before jumping to initialSection, because the
        // folder list has just been replaced.
        exploreTabLayout.scrollX = 0
        selectSection(initialSection)
    }

    private fun isNetworkAvailable(itemEvent: SealedBase): Boolean {
        return itemEvent is NetworkAvailable
    }

    /**
     * When the network becomes available again we should fetch and load the guide.
     */
    private fun onNetworkAvailable(itemEvent: SealedBase) {
        StaticFileFetcher.log.debug("%s", "[" + StaticFile.CONTENT_GUIDE.filename + "] Explore Tab: network now available, fetching...")

        // Fetches once and then disposes, so later availability events do not trigger more
        // fetches.
        ContentGuideManager.fetchGuide().subscribe(ObserverAdapter())
        networkSubscription?.dispose()
        networkSubscription = null
    }

    private fun onSearchClicked(view: View) {
        openSearch(null)
    }

    /**
     * Tries to jump to a section named by initialSearchTerm, records a search-enter usage event
     * tagged with page, and clears a one-time preference flag; the read before the write skips a
     * redundant write when the flag is already false.
     */
    override fun onSearchSelected(initialSearchTerm: String?, page: String?) {
        selectSection(initialSearchTerm)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.nav_from, page)
            .submit()
        if (FlipboardManager.instance.prefs.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            FlipboardManager.instance.prefs.edit()
                .putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply()
        }
    }

    override fun getView(): View? {
        return containerView
    }

    /**
     * Nothing to release or pause when hidden.
     */
    override fun onScreenHidden() {
    }

    fun openSearch(initialSearchTerm: String?) {
        val searchIntent = Intent(activity, SearchPhoneActivity::class.java)
        // A null or empty term adds no extra, so search opens blank.
        if (initialSearchTerm != null && initialSearchTerm.isNotEmpty()) {
            searchIntent.putExtra("search_text", initialSearchTerm)
        }
        activity.startActivity(searchIntent)
        // Zero resource ids turn off the activity transition animation.
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Programmatically move to the correct page within the [ViewPager2] based on the given section.
     */
    fun selectSection(section: String?) {
        if (section != null) {
            val sectionPosition: Int = adapter.indexOfGroup(section)
            // indexOfGroup yields -1 for an unknown section; a null or unknown section leaves the
            // current page unchanged.
            if (sectionPosition > -1) {
                viewPager.setCurrentItem(sectionPosition)
            }
        }

    }

    companion object
}
