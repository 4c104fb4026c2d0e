package search

import android.view.View
import android.view.ViewGroup
import app.common.ViewUtils
import app.search.SearchTracker
import flipboard.activities.FlipboardActivity
import flipboard.gui.ScreenTrackable
import flipboard.gui.search.SearchView2

/**
 * The search page hosted in the tablet table of contents: the search screen opened with the given
 * query (none gives the suggestions).
 */
class SearchPresenter(private val activity: FlipboardActivity, container: ViewGroup?, query: String?) : ScreenTrackable {
    private val searchView = SearchView2(activity, query, false, null)

    override fun getView(): View = searchView.contentView

    /**
     * Entering the page counts as entering the search bar.
     */
    override fun onEnterPage(usageSourceNav: String?, usageSourceNavDetail: String?) = SearchTracker.trackEnterBar()

    /**
     * Leaving the page hides the keyboard that the search field opened.
     */
    fun onExit() = ViewUtils.hideKeyboard(activity)
}
