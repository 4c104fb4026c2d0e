/*
 * A two-page pager adapter that shows a group's members on page 0 and its experts on page 1, each
 * as a vertical RecyclerView fed by its own GroupContributorsAdapter. Both lists are built once
 * when the adapter is created and kept. instantiateItem attaches the prebuilt list and returns the
 * view itself as the page key, and destroyItem detaches it. Callers add rows with
 * setMembers/setExperts and register one load-more callback per list.
 */
package app.follow

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import actions.getActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section
import app.resources.R.string as StringRes

class CommunityPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section
) : PagerAdapter() {

    /**
     * Each page has its own adapter, so rows and load-more listeners for one list never reach the
     * other.
     */
    private val membersAdapter = GroupContributorsAdapter(activity, "members", section)
    private val expertsAdapter = GroupContributorsAdapter(activity, "experts", section)
    /**
     * Built eagerly and kept for the adapter's lifetime, so the same instance, with its adapter
     * and loaded rows, is re-added whenever the pager shows this page again.
     */
    private val membersRecycler: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        adapter = membersAdapter
    }

    private val expertsRecycler: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        adapter = expertsAdapter
    }

    /**
     * Fixed at two pages, and every position other than 0 is treated as the experts page.
     */
    override fun getCount(): Int = 2

    /**
     * Identity comparison works because instantiateItem returns the attached view itself as the
     * page object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recycler = if (position == 0) membersRecycler else expertsRecycler
        // The prebuilt list is attached here instead of inflating a new view.
        container.addView(recycler)
        return recycler
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because every object returned by instantiateItem is one of the two
        // RecyclerViews.
        container.removeView(obj as View)
    }

    /**
     * Titles use the same mapping as instantiateItem: 0 gives the members title, anything else the
     * experts title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            activity.resources.getString(StringRes.communityGroupAllMembers)
        } else {
            activity.resources.getString(StringRes.communityGroupExperts)
        }
    }

    /**
     * Rows go through appendContributors, so each call adds to the members list instead of
     * replacing it.
     */
    fun setMembers(members: List<Commentary>) {
        membersAdapter.appendContributors(members)
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.appendContributors(experts)
    }

    /**
     * The callback is only handed to the members adapter, which decides when to call it.
     */
    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        membersAdapter.setLoadMoreListener(onMembersBottomReached)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setLoadMoreListener(onExpertsBottomReached)
    }

    companion object {
    }
}
