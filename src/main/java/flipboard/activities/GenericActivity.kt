package flipboard.activities

import actions.CrashLogger
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.ui.ChangeEmailController
import app.ui.UpdatePasswordController
import flipboard.gui.actionbar.FLToolbar

/**
 * A generic activity that shows content supplied by a [Presenter].
 */
class GenericActivity : BaseActivity() {

    /**
     * Supplies the content, title and toolbar choice for one GenericActivity screen type.
     */
    interface Presenter {
        /** The screen name to log for this view, or `null` to use the default "unknown_generic". */
        val sourceName: String?

        /** Returns the view to display in the activity's content view. */
        val view: View?

        /**
         * Returns the toolbar title for this presenter's activity. A blank title leaves the toolbar's default.
         * The title is only used if [hasToolbar] returns `true`.
         */
        val title: String

        /** Value applied to the activity's swipeEnabled flag. Defaults to `true`. */
        val isFullScreen: Boolean
            get() = true

        /**
         * Indicates whether this activity's content will include a toolbar or take up the entire screen.
         * Defaults to `true`.
         */
        fun hasToolbar(): Boolean {
            return true
        }

        /** Callback that allows presenter to handle activity results. */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    private var presenter: Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 matches no known type, so a missing extra logs an error and closes the activity.
        val viewType = intent.getIntExtra(EXTRA_TYPE, -1)
        presenter = when (viewType) {
            EXTRA_TYPE_CHANGE_PASSWORD -> UpdatePasswordController(this)
            EXTRA_TYPE_CHANGE_EMAIL -> ChangeEmailController(this)
            else -> {
                CrashLogger.logException(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returns before the layout is set, so the code below never runs with a null
                // presenter.
                return
            }
        }
        presenter!!.let {
            if (!it.hasToolbar()) {
                // Layout without a toolbar; both layouts must hold root_layout, which the
                // presenter view is added to.
                setContentView(ResourceIdsK.activity_generic)
            } else {
                setContentView(ResourceIdsK.activity_generic_toolbar)

                val toolbar = findViewById<FLToolbar>(IdRes.toolbar)
                // Blank titles are skipped so the toolbar keeps its default text.
                it.title.takeIf { t -> t.isNotBlank() }?.let { t -> toolbar.title = t }
                // After the title: a toolbar that holds no title yet takes the window title (the app's label).
                setSupportActionBar(toolbar)
            }
            // isFullScreen is used as the swipe flag, not for layout.
            swipeEnabled = it.isFullScreen
            findViewById<ViewGroup>(IdRes.root_layout).addView(it.view)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the presenter; stays a no-op if onCreate returned early.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun getScreenName(): String {
        // Falls back to "unknown_generic" when there is no presenter or it gives a null name.
        return presenter?.sourceName ?: "unknown_generic"
    }

    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_TYPE_CHANGE_PASSWORD = 0
        const val EXTRA_TYPE_CHANGE_EMAIL = 1

        fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, GenericActivity::class.java).apply { putExtra(EXTRA_TYPE, type) }
        }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }
}
