/*
 * Builds the TV home screen from a logo, a following button, a pull-to-refresh and a vertical list
 * fed by ContentAdapter, plus a Listener that opens items and section links. Content loads only on
 * a UserRequest event, a pull to refresh or an account change. Each load runs the content guide
 * request and a section refresh side by side, zips their results into a pair and hands the pair to
 * the adapter. The loading flag allows one load at a time and is cleared when the zipped stream
 * ends.
 */
package tv.home

import actions.ThanksHelper
import actions.bindTo
import actions.isThanksSection
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.ScreenTrackable
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.BaseSource
import flipboard.service.ConfigManager
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ToggleRequest
import flipboard.service.User2
import flipboard.service.UserRequest
import flipboard.tv.ContentAdapter
import flipboard.tv.FlipboardTvTocActivity
import observers.ObserverAdapter
import java.util.ArrayList
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

internal class TvHomeView(val activity: FlipboardActivity, showLogo: Boolean) : ConstraintLayout(activity), ScreenTrackable {

    private val rootView: View
    private val eventHandler: Listener
    private val followingButton: View
    private val adapter: ContentAdapter
    private val refreshLayout: SwipeRefreshLayout

    /**
     * True from the start of loadContent until the zipped stream finishes, whether it succeeds or
     * fails.
     */
    private var loading = false

    init {
        // Inflating with attachToRoot set to true returns this layout itself. rootView must be set
        // before the calls below, since getView returns it.
        rootView = LayoutInflater.from(activity).inflate(R.layout.tv_home, this, true)
        view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        val logo = view.findViewById<View>(R.id.flipboard_tv_home_logo)
        val divider = view.findViewById<View>(R.id.flipboard_tv_home_divider)
        logo.visibility = if (showLogo) View.VISIBLE else View.GONE
        divider.visibility = if (showLogo) View.VISIBLE else View.GONE
        eventHandler = object : Listener {
            override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, view: View) {
                val section = FlipboardManager.instance.user.getOrCreateSectionById(sectionId)
                SectionItemNavigator.openItem(item, section, 0, null, activity, false, view, "flipboard_tv_home")
            }

            override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
                // A link whose remote id equals the configured local TV id opens the local TV
                // activity; every other link goes through SectionNavigator.
                if (sectionLink.remoteId == ConfigManager.config.flipboardTvLocalRemoteId) {
                    FlipboardLocalTvActivity.launch(activity)
                } else {
                    SectionNavigator.from(sectionLink).navigate(activity, "flipboard_tv_home")
                }
            }
        }

        val followingButton = view.findViewById<View>(R.id.flipboard_tv_home_following)
        followingButton.setOnClickListener { view -> openToc(view) }
        this.followingButton = followingButton

        adapter = ContentAdapter(activity, eventHandler)

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.flipboard_tv_home_refresh).apply {
            setColorSchemeResources(R.color.orange_primary)
            setOnRefreshListener { this@TvHomeView.onRefresh() }
        }
        this.refreshLayout = refreshLayout

        view.findViewById<RecyclerView>(R.id.flipboard_tv_home_list).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@TvHomeView.adapter
        }

        // Sets the following button's initial state; later ToggleRequest events update it.
        updateFollowingVisibility()

        // Events are handled on the main thread: UserRequest reloads content, ToggleRequest
        // refreshes the following button, and other events are ignored.
        User2.eventBus
                .events()
                .observeOnMainThread()
                .doOnNext { this@TvHomeView.handleEvent(it) }
                .bindTo(this.view)
                .subscribe()
    }

    private fun handleEvent(event: BaseSource) {
        if (event is UserRequest) {
            loadContent()
        } else if (event is ToggleRequest) {
            updateFollowingVisibility()
        }
    }

    override fun getView(): View {
        return rootView
    }

    override fun onDestroy() {

    }

    private fun loadContent() {
        // A call made while a load is running is dropped, not queued.
        if (loading) {
            return
        }

        loading = true
        refreshLayout.isRefreshing = true

        // All-account users get the full content list and everyone else gets the no-subscription
        // list; the same list later goes to onGuideLoaded.
        val tvHomeContents = if (ThanksHelper.instance.isAllAccount()) ConfigManager.config.flipboardTvHomeContents else ConfigManager.config.flipboardTvHomeContentsNoSub
        val guideSingle = FlipboardManager.instance.flapClient
                .client
                .getContentGuideConfig()
                .subscribeOnIo()

        // Receives the refreshed sections from FeedSectionUpdater. A PublishSubject does not
        // replay, so the zip must subscribe before refreshSections is called below.
        val subscriptionSingle = PublishSubject.create<List<Section>>().toSerialized()

        // zip emits only once both the guide and a sections list have arrived. doFinally clears
        // the loading state whether the stream completes or fails.
        Observable
                .zip(guideSingle, subscriptionSingle, { g: ConfigContentGuide, s: List<Section> -> zipGuideAndSections(g, s) })
                .observeOnMainThread()
                .doOnNext { onGuideLoaded(tvHomeContents, it) }
                .doFinally { onLoadFinished() }
                .subscribe(ObserverAdapter())

        // Collects the user's sections that match the content groups, skipping groups with a null
        // remoteId or no matching section. Example: groups with remote ids x, null and y, where
        // only x is found, yield one section.
        val sections = ArrayList<Section>()
        tvHomeContents.forEach {
            val remoteId = it.remoteId
            (if (remoteId == null) null else FlipboardManager.instance.user.findSectionByRemoteId(remoteId))?.let { section ->
                sections.add(section)
            }
        }
        FeedSectionUpdater.refreshSections(sections, true, false, 30, null, emptyMap(), null, subscriptionSingle)
    }

    private fun onGuideLoaded(contents: List<FlipboardTvContentGroup>, result: Pair<ConfigContentGuide, List<Section>>) {
        val guide = result.first
        val sections = result.second
        // Uses the first guide section in the premium group; if there is none, the adapter gets
        // null for premium sections.
        val premiumGroup = guide.sections?.firstOrNull { it.isGroup("premium") }
        adapter.updateGroups(contents,
                sections,
                premiumGroup?.sections
        )
    }

    /**
     * Runs from doFinally, and it is the only place the loading flag is reset.
     */
    private fun onLoadFinished() {
        loading = false
        refreshLayout.isRefreshing = false
    }

    private fun zipGuideAndSections(guide: ConfigContentGuide, sections: List<Section>): Pair<ConfigContentGuide, List<Section>> {
        return Pair(guide, sections)
    }

    private fun onRefresh() {
        loadContent()
    }

    private fun openToc(view: View) {
        FlipboardTvTocActivity.launch(activity, "flipboard_tv_home")
    }

    private fun updateFollowingVisibility() {
        // Visible only while the user has at least one section for which isThanksSection holds.
        val hasSubscription = FlipboardManager.instance.user.sections.any { it.isThanksSection() }
        followingButton.visibility = if (hasSubscription) View.VISIBLE else View.GONE
    }

    override fun onAccountChanged(oldUserId: String?, newUserId: String?) {
        loadContent()
    }

    /**
     * Carousel cards call onItemClick and group headers call onSectionLinkClick; the
     * implementation is built in init.
     */
    interface Listener {
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, view: View)
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
    }
}
