/*
 * Hosts the settings screens in one activity. An intent extra picks which fragment fills the
 * fragment container and which title the toolbar shows. Nested screens opened from preferences go
 * onto the fragment back stack, and back presses unwind that stack first. The toolbar title
 * follows three paths: onPreferenceStartFragment sets it to the tapped preference's title, a
 * back-stack listener on the main screen restores the settings title once the stack is empty, and
 * onSaveInstanceState keeps it for a recreated activity. Callers open it through start or
 * startWithTarget.
 */
package flipboard.preference

import actions.LocationPrompter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.settings.EditionFragment
import app.settings.PushSettingsFragment
import app.settings.SettingsFragment
import app.settings.WidgetSettingsFragment

class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private lateinit var toolbar: FLToolbar

    override fun handleBackPress(): Boolean {
        // Go back within the settings screens before leaving the activity
        if (supportFragmentManager.popBackStackImmediate()) {
            // A nested screen was popped, so the back press is consumed.
            return true
        }
        // The back stack is empty, so the default handling takes over.
        return super.handleBackPress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to LocationPrompter, tagged with the "settings" source.
        LocationPrompter.onLocationSettingsResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_preferences)

        toolbar = findViewById(IdRes.toolbar)
        toolbar.clearTitleStyle()

        // Set title for the appropriate targetScreen
        val targetScreen = TargetScreen.values().getOrNull(intent.extras?.getInt(EXTRA_TARGET_SCREEN, TargetScreen.Main.ordinal)
                ?: TargetScreen.Main.ordinal)
        // A missing extra defaults to Main's ordinal, and an out-of-range ordinal (for example 7)
        // gives null, which lands in the else branch and behaves as Main.
        when (targetScreen) {
            TargetScreen.PushNotifications -> toolbar.setTitle(StringRes.push_notifications)
            TargetScreen.Widget -> toolbar.setTitle(StringRes.widget)
            TargetScreen.ReduceDataUsage -> toolbar.setTitle(StringRes.reduce_data_usage)
            TargetScreen.RegionalEditions -> toolbar.setTitle(StringRes.regional_editions)
            else -> {
                toolbar.setTitle(StringRes.settings)
                // Registered only for the main screen; a screen opened directly through a target
                // keeps its fixed title.
                supportFragmentManager.addOnBackStackChangedListener {
                    // Restore default title if back to main settings
                    if (supportFragmentManager.backStackEntryCount == 0) {
                        toolbar.setTitle(StringRes.settings)
                    }
                }
            }
        }

        // On recreation the fragment manager restores the shown fragment itself, so the fragment
        // is added only on first creation and the title comes from the saved state.
        if (savedInstanceState == null) {
            // Choose the fragment to display based on enum EXTRA_TARGET_SCREEN.
            supportFragmentManager.beginTransaction().apply {
                replace(IdRes.fl_fragment, when (targetScreen) {
                    TargetScreen.PushNotifications -> PushSettingsFragment()
                    TargetScreen.Widget -> WidgetSettingsFragment()
                    TargetScreen.ReduceDataUsage -> DownloadPolicyFragment()
                    TargetScreen.RegionalEditions -> EditionFragment()
                    else -> SettingsFragment()
                })
                commit()
            }

            // Submitted only on first creation, so recreating the activity does not log another
            // enter event.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings).submit()
        } else {
            // Restores the title that onSaveInstanceState stored, which may be a nested screen's
            // title.
            toolbar.setTitle(savedInstanceState.getCharSequence(STATE_TITLE))
        }
        // After the title: a toolbar that holds no title yet would take the window title (the app's label) instead.
        setSupportActionBar(toolbar)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(STATE_TITLE, toolbar.title)
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Show the title of the next screen in the toolbar
        toolbar.setTitle(pref.title)
        // Returning false leaves the fragment switch to the preference library's default handling;
        // this callback only updates the title.
        return false
    }

    override fun getScreenName() = "settings"

    /**
     * Settings screen to open when the activity starts
     */
    enum class TargetScreen {
        /**
         * Passed in the intent by ordinal, which onCreate maps back with getOrNull.
         */
        Main, PushNotifications, Widget, ReduceDataUsage, RegionalEditions
    }

    companion object {
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"
        private const val STATE_TITLE = "saved_state_title"

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun startWithTarget(context: Context, targetScreen: TargetScreen) {
            val intent = createIntent(context)
            // Stored as an Int ordinal to match the getInt read in onCreate.
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }

        private fun createIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // NEW_TASK allows the activity to be started from a context that is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }
    }
}
