/*
 * A screen that shows the user's view history. start opens it with a nav-from extra, and onCreate
 * builds a presenter over the view history section and the activity's ViewModel, then uses the
 * presenter's anchor view as the content. Lifecycle events are forwarded: resume turns the loading
 * state on, pause turns it off, and destroy releases the presenter. Back only leaves the screen
 * when search is not active.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.viewhistory.ViewHistoryHelper
import app.viewhistory.ViewHistoryModel
import app.viewhistory.ViewHistoryPresenter
import flipboard.activities.FlipboardActivity

class ViewHistoryActivity : FlipboardActivity() {
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    companion object {
        fun launch(context: Context, navFrom: String) = start(context, navFrom)

        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, ViewHistoryActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    /**
     * The ViewModel is fetched on first access, so createViewModel and onCreate share one instance
     * scoped to this activity.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(this).get(ViewHistoryModel::class.java)
    }

    private val viewModel: ViewHistoryModel by viewModelLazy

    override fun getScreenName(): String {
        return "view_history"
    }

    override fun createViewModel(): ViewHistoryModel {
        return viewModel
    }

    override fun onBackPressed() {
        // While isSearchActive returns true, back does not finish the activity.
        if (!viewHistoryPresenter.isSearchActive()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to "unknown".
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(
            activity = this,
            section = ViewHistoryHelper.getViewHistorySection(this),
            model = viewModel,
            navFrom = navFrom
        )
        setBottomSheetEnabled(true)
        // The presenter must exist before this call because it supplies the content view, and its
        // saved state is restored only after that view is set.
        setContentView(viewHistoryPresenter.getAnchorView())
        viewHistoryPresenter.restoreState(savedInstanceState)
        viewHistoryPresenter.setLoadingState(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setLoadingState(true, true)
    }
}
