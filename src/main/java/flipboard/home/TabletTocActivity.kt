/*
 * Runs the tablet table-of-contents screen, which hosts a TabletTocView presenter backed by a
 * TocViewModel. On creation it reads an action name from the launching intent and sends the
 * presenter to the profile, the tiles page, an explore search or notifications. A later intent
 * delivered to the running activity only records an explore request, and onResume carries it out.
 * The presenter's state is kept across recreation under a single bundle key, and the companion
 * builds launch intents that clear the task.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import app.common.popStringExtra
import app.toc.TabletTocView
import app.ui.SectionStateViewModel
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.service.ServiceUpdateDialogs
import ui.toc.TableOfContentsView.SectionGroup
import ui.toc.TableOfContentsView.SortMode
import ui.toc.TableOfContentsView.TableOfContentsModel

class TabletTocActivity : BaseActivity() {

    enum class TocAction {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS
    }

    /**
     * Both properties are lazy, so the presenter can use viewModel although it is declared below;
     * both are built on first access in onCreate.
     */
    val presenter: TabletTocView by lazy { TabletTocView(this, viewModel) }
    private val viewModel: TocViewModel by lazy { ViewModelProvider(this).get(TocViewModel::class.java) }
    /**
     * Set by onNewIntent and cleared by openPendingExplore.
     */
    private var pendingExplore = false
    private var pendingGroupId: String? = null

    // Runs an explore request that arrived through onNewIntent
    private fun openPendingExplore() {
        if (pendingExplore) {
            presenter.search(pendingGroupId)
            // Reset after use so the search runs once per request, not on every resume.
            pendingExplore = false
            pendingGroupId = null
        }
    }

    /**
     * Serves both as the activity's view model (see createViewModel) and as the model the
     * presenter reads; it starts in user-defined order over all groups.
     */
    class TocViewModel : SectionStateViewModel(), TableOfContentsModel {
        override var viewMode = SortMode.USER_DEFINED
        override var sortOrder: SectionGroup = SectionGroup.ALL
        var hintText: CharSequence = ""
        var showRearrangeHint: Boolean = false
    }

    override fun getScreenName() = "tablet_toc"

    override fun createViewModel(): TocViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        setBottomSheetEnabled(true)
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        swipeEnabled = false
        setContentView(presenter.flipView)
        setFlipView(presenter.flipView)
        // A missing or unrecognised action name gives null, which falls to the empty else branch.
        val action = intent.popStringExtra("extra_action_name")?.let { parseAction(it) }
        when (action) {
            TocAction.OPEN_PROFILE -> presenter.showProfile()
            TocAction.OPEN_TILES_PAGE -> presenter.scrollToTocPage()
            TocAction.OPEN_EXPLORE -> {
                // The group id may be null and is passed to search as is.
                val groupId = intent.getStringExtra("extra_content_guide_target_group_id")
                presenter.search(groupId)
            }
            TocAction.OPEN_NOTIFICATIONS -> presenter.showNotifications()
            else -> {}
        }

        val user = FlipboardManager.instance.user
        // User info is refetched only when shouldRefreshCoverStories says so for the current time
        // in milliseconds.
        if (user.shouldRefreshCoverStories(System.currentTimeMillis())) {
            user.fetchUserInfo(null)
        }
    }

    private fun parseAction(actionName: String): TocAction? {
        // A name that matches no constant, such as "OPEN_SETTINGS", makes valueOf throw, so it
        // maps to null instead of crashing.
        return try {
            TocAction.valueOf(actionName)
        } catch (ex: IllegalArgumentException) {
            null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only OPEN_EXPLORE is acted on for a new intent; other actions are ignored.
        intent.popStringExtra("extra_action_name")?.let { parseAction(it) }.also {
            when(it) {
                TocAction.OPEN_EXPLORE -> {
                    pendingExplore = true
                    pendingGroupId = intent.popStringExtra("extra_content_guide_target_group_id")
                }
                else -> {}
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Nothing is restored when no presenter state was saved.
        val savedState = savedInstanceState.getParcelable<Parcelable>(KEY_PRESENTER_STATE)
        if (savedState != null) {
            presenter.restoreState(savedState)
        }
    }

    override fun onResume() {
        super.onResume()
        // onNewIntent runs before onResume, so an explore request recorded there is performed
        // here.
        openPendingExplore()
        ServiceUpdateDialogs.showUpdateOrRatePrompt(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(KEY_PRESENTER_STATE, presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun createIntent(context: Context, action: TocAction? = null) = newIntent(context, action)

        private const val KEY_PRESENTER_STATE = "presenter_state"
        fun newIntent(context: Context, action: TocAction? = null): Intent {
            return Intent(context, TabletTocActivity::class.java).apply {
                // The launch clears any existing task, so this activity starts as the new task's
                // root.
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // With no action, no extra is added and onCreate routes nowhere.
                action?.let {
                    putExtra("extra_action_name", it.name)
                }
            }
        }
    }
}
