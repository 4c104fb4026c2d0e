/*
 * Shows search results as swipeable tabs, one RecyclerView per page, with the page count and tab
 * positions fixed by the enableStorySearch setting in the companion object. Callers fill pages
 * with each tab's rows. instantiateItem binds that list to a pooled or new RecyclerView and
 * records its SearchResultsAdapter by position, and destroyItem drops the record and returns the
 * view to the pool. getPageName and getPageIndex convert between positions and category names, so
 * both must follow the companion indices.
 */
package app.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.common.ObjectPool
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.service.getConfigSetting

class SearchPagerAdapter(
    private val activity: FlipboardActivity,
    private val seeMoreSearch: (query: String, type: String, position: Int) -> Unit,
    private val seeMoreNavigate: (url: String) -> Unit,
    private val seeMoreSocial: (query: String, position: Int) -> Unit,
    private val onItemClickedInTab: (position: Int, result: SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (query: String) -> Unit,
    private val reachEndOfList: () -> Unit
) : PagerAdapter() {

    /**
     * Pool of detached RecyclerViews keyed by class; views released in destroyItem are handed out
     * again by instantiateItem.
     */
    private val viewCache = ObjectPool<Class<*>>(1, 3)
    /**
     * Holds the adapters of pages that are currently instantiated, by position; getAdapter returns
     * null for any page that was never created or is already destroyed.
     */
    private val adapters = hashMapOf<Int, SearchResultsAdapter>()
    /**
     * Starts with one empty list per page so any position can be indexed before results exist; it
     * is public and mutable, and instantiateItem reads an entry only when that page is created.
     */
    val pages = mutableListOf<List<SearchListItem>>().apply { repeat(pageCount) { this += listOf<SearchListItem>() } }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removed before the view is pooled, so getAdapter does not hand out an adapter whose view
        // may next serve another page.
        adapters.remove(position)
        viewCache.release(RecyclerView::class.java, `object`)
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = pageCount

    override fun getPageTitle(position: Int): CharSequence {
        // With story search off, storyPage is -1, which no position matches, so position 0 gets
        // firstTabTitle in both layouts.
        val titleId = when {
            position == storyPage -> StringRes.storyTabTitle
            position == topicPage -> StringRes.topicTabTitle
            position == magazinePage -> StringRes.magazineTabTitle
            position == profilePage -> StringRes.profileTabTitle
            position == socialPage -> StringRes.socialTabTitle
            else -> StringRes.firstTabTitle
        }
        return activity.resources.getString(titleId).toUpperCase()
    }

    fun getPageName(position: Int): String? {
        return when {
            position == storyPage -> "story"
            position == topicPage -> "topic"
            position == magazinePage -> "magazine"
            position == profilePage -> "profile"
            position == socialPage -> "social"
            else -> null
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A reused view keeps its SearchResultsAdapter, so the cast below holds for both the new
        // and the reused paths.
        val recyclerView = viewCache.acquire(RecyclerView::class.java, RecyclerView::class.java) ?: RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter = SearchResultsAdapter(
                    seeMoreSearch,
                    seeMoreNavigate,
                    seeMoreSocial,
                    onItemClickedInTab,
                    onSocialMoreItemClicked,
                    reachEndOfList)
        }
        val adapter = recyclerView.adapter as SearchResultsAdapter
        adapter.updateItems(pages[position])
        // A pooled view may still hold the scroll offset of the page it last showed.
        recyclerView.scrollToPosition(0)
        adapters[position] = adapter
        container.addView(recyclerView)
        return recyclerView
    }

    fun getPageIndex(category: String): Int {
        // Inverse of getPageName; unknown names, and "story" when story search is off, yield -1.
        return when (category) {
            "story" -> storyPage
            "topic" -> topicPage
            "magazine" -> magazinePage
            "profile" -> profilePage
            "social" -> socialPage
            else -> -1
        }
    }

    fun getAdapter(position: Int): SearchResultsAdapter? = adapters[position]

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    companion object {
        /**
         * Read once when the companion is initialised; later changes to the setting do not change
         * the page layout.
         */
        private val enableStorySearch = getConfigSetting().enableStorySearch
        /**
         * Enabled gives story 1, topic 2, magazine 3, profile 4, social 5 and count 6. Disabled
         * gives story -1, topic 1, magazine 2, profile 3, social 4 and count 5. Position 0 has no
         * page name in either case.
         */
        private val baseIndex = if (enableStorySearch) 0 else -1
        private val storyPage = if (enableStorySearch) 1 else -1
        private val topicPage = baseIndex + 2
        private val magazinePage = baseIndex + 3
        private val profilePage = baseIndex + 4
        private val socialPage = baseIndex + 5
        private val pageCount = baseIndex + 6
    }
}
