/*
 * Builds a panel for a group section: a title, a description with a contributor count, and a tab
 * pager of members and experts backed by CommunityPagerAdapter. init subscribes to the section's
 * sidebar groups to build the description, then loads the first page of each list if the section
 * has a joinTarget. It also registers bottom-reached callbacks that load later pages. Members and
 * experts page independently: members use newerPageKey and newerLoading, experts use olderPageKey
 * and olderLoading. Each response is applied on the main thread and stores the key for the next
 * page. The host shows the panel through getContentView.
 */
package app.follow

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import actions.bindTo
import app.common.observeOnComputation
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.common.StringUtils
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsPanel(private val activity: FlipboardActivity, private val section: Section) {

    /**
     * Inflated without a parent; getContentView hands the root to the caller to attach.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(LayoutRes.groupContributors, null)
    private val titleView: TextView = contentView.findViewById(IdRes.groupContributorsTitle)
    private val descriptionView: TextView = contentView.findViewById(IdRes.groupContributorsDescription)
    private val tabLayout: TabLayout = contentView.findViewById(IdRes.groupContributorsTab)
    private val viewPager: GroupMemberViewPager = contentView.findViewById(IdRes.groupContributorsViewPager)

    private val adapter = CommunityPagerAdapter(activity, section)

    /**
     * One flag per list keeps at most one request of each kind running; compareAndSet from false
     * to true claims it, and doFinally releases it.
     */
    private val newerLoading = AtomicBoolean(false)
    private val olderLoading = AtomicBoolean(false)

    /**
     * null until the first response arrives; the first loads pass null to request the first page.
     */
    private var newerPageKey: String? = null
    private var olderPageKey: String? = null

    init {
        // Swiping between tabs is turned off in tablet mode.
        viewPager.disableSwipe = FlipboardManager.instance.isTabletMode
        titleView.text = section.displayTitle
        // Filtering runs on the computation scheduler, and the description is updated on the main
        // thread; the subscription is bound to the view.
        this.section.sidebarGroupsObservable
                .observeOnComputation()
                .map(this::filterMagazineGroups)
                .bindTo(contentView)
                .observeOnMainThread()
                .doOnNext {
                    updateDescription(it)
                }
                .subscribe()

        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        val group = section.meta.joinTarget
        if (group != null) {
            loadNewerContributors(group, newerPageKey)
            loadOlderContributors(group, olderPageKey)
            adapter.setOnMembersBottomReached {
                // If the last response carried no pageKey, reaching the bottom loads nothing more.
                newerPageKey?.let {
                    loadNewerContributors(group, it)
                }
            }
            adapter.setOnExpertsBottomReached {
                olderPageKey?.let {
                    loadOlderContributors(group, it)
                }
            }
        }
    }

    private fun filterMagazineGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        val validGroups = mutableListOf<SidebarGroup>()
        sidebarGroups.forEach {
            // A group is kept only if its usage type is "magazines", at least one render hint has
            // type "sidebar", and items is non-null; the inner it is the render hint.
            if (it.usageType == "magazines" &&
                    it.renderHints.any { it.type == "sidebar" } &&
                    it.items != null) {
                validGroups.add(it)
            }
        }
        return validGroups
    }

    private fun updateDescription(sidebarGroupList: List<SidebarGroup>) {
        // The count is the raw value of the first "contributors" metric in the first group that
        // has metrics, and 0 otherwise. With 12, the text is the formatted count, the separator,
        // then authorDescription; with 0, only authorDescription.
        val contributors = sidebarGroupList.firstOrNull { it.metrics != null }?.let {
            it.metrics?.firstOrNull { it.type == "contributors" }?.raw ?: 0
        } ?: 0
        val description = StringBuilder()
        if (contributors > 0) {
            val memberCount = StringUtils.format(activity.resources.getString(StringRes.contributorsCount), contributors)
            val separator = activity.resources.getString(StringRes.inlineSeparator)
            description.append(memberCount).append(separator)
        }
        description.append(section.meta.authorDescription)
        descriptionView.text = description
    }

    private fun loadOlderContributors(group: String, pageKey: String?) {
        // A call made while a request is running returns at once and is not queued, so a
        // bottom-reached event during loading is dropped.
        if (olderLoading.compareAndSet(false, true)) {
            val service = FlipboardManager.instance.flapClient.client
            // Asks for up to 50 experts after pageKey.
            val observable = service.getExpertMembers(group, 50, pageKey)
            observable.subscribeOnIo()
                    .bindTo(contentView)
                    .observeOnMainThread()
                    .doOnNext {
                        adapter.setExperts(it.contributors)
                        // The stored key is what the next experts bottom-reached callback passes
                        // on.
                        this.olderPageKey = it.pageKey
                    }
                    .doFinally {
                        // doFinally runs on completion, on error and on disposal, so the flag is
                        // cleared even when a request fails.
                        olderLoading.set(false)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    private fun loadNewerContributors(group: String, pageKey: String?) {
        if (newerLoading.compareAndSet(false, true)) {
            val service = FlipboardManager.instance.flapClient.client
            // Asks for up to 50 members after pageKey.
            val observable = service.getMembers(group, 50, pageKey)
            observable.subscribeOnIo()
                    .bindTo(contentView)
                    .observeOnMainThread()
                    .doOnNext {
                        adapter.setMembers(it.contributors)
                        this.newerPageKey = it.pageKey
                    }
                    .doFinally {
                        // Cleared on completion, error or disposal, which lets the next members
                        // page load.
                        newerLoading.set(false)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    fun getContentView(): View {
        return contentView
    }
}
