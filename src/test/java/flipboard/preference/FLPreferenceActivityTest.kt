/*
 * Robolectric tests for FLPreferenceActivity and the settings fragments it hosts. launch runs a
 * start call against the application, builds the activity from the intent the application
 * recorded, and runs pending main-looper work. It returns the controller so a test can recreate
 * the activity. Fragment changes and dialogs appear only after that work runs, so tests call idle
 * after clicks. screen, title and pref read the fragment in fl_fragment, the toolbar title, and a
 * preference found by title in nested groups. Each test checks what a choice stores in prefs or
 * singletons and what the screens show for it.
 */
package flipboard.preference

import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.onboarding.NglExperiment
import app.settings.InternalToolsFragment
import app.settings.RadioChoiceFragment
import app.settings.SettingsFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlapBaseUrlOverrides
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.RecordingUsage
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DayNightManager
import flipboard.widget.FlipboardWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testing.AppPrefs
import testing.find
import testing.type
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes

@RunWith(RobolectricTestRunner::class)
class FLPreferenceActivityTest {
    @Before
    fun freshPrefs() = AppPrefs.useCurrentApp()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * start must start an activity from the application context, since the intent is read from the
     * application's shadow.
     */
    private fun launch(start: () -> Unit): ActivityController<FLPreferenceActivity> {
        start()
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Throws if the fragment in the container is not a preference screen.
     */
    private fun FLPreferenceActivity.screen() = supportFragmentManager.findFragmentById(IdRes.fl_fragment) as PreferenceFragmentCompat

    private fun FLPreferenceActivity.title() = findViewById<FLToolbar>(IdRes.toolbar)!!.title.toString()

    /**
     * Searches depth-first through nested groups and returns the first preference whose title
     * matches, or null.
     */
    private fun PreferenceGroup.find(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.title?.toString() == title) return p
            if (p is PreferenceGroup) p.find(title)?.let { return it }
        }
        return null
    }

    /**
     * Fails with the missing title as its message.
     */
    private fun PreferenceFragmentCompat.pref(title: String) = checkNotNull(preferenceScreen.find(title)) { title }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun mainScreenOpensSubScreenAndShowsWhatItStored() {
        val activity = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }.get()
        assertTrue(activity.screen() is SettingsFragment)
        assertEquals("Settings", activity.title())

        // The cache row opens its screen under its own title; a size picked there is what the cache code reads.
        activity.screen().pref("Settings content cache").performClick()
        idle()
        assertTrue(activity.screen() is CacheSettingsFragment)
        assertEquals("Settings content cache", activity.title())
        val size = activity.screen().pref("Cache size")
        size.performClick()
        idle()
        val list = latestDialog().listView
        // The row is clicked through the list with its own position, as a tap on it would be.
        val row = find(list, "256MB")!!
        list.performItemClick(row, list.getPositionForView(row), 0)
        idle()
        assertEquals(CacheSettingsFragment.CacheSize.MB_256, CacheSettingsFragment.getCacheSize())
        assertEquals("256MB", size.summary)

        // Back on the main screen: title restored, the cache summary follows the stored size.
        activity.onBackPressed()
        idle()
        assertTrue(activity.screen() is SettingsFragment)
        assertEquals("Settings", activity.title())
        // The summary joins the stored location and size, here the external location and the 256MB
        // picked above.
        assertEquals("External storage, 256MB", activity.screen().findPreference<Preference>("pref_key_content_cache")!!.summary)
    }

    @Test
    fun resetDataAsksFirstThenStartsOver() {
        val activity = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }.get()
        // Installed after launch, so it records the usage events submitted from this point on.
        val submitted = RecordingUsage.install(RuntimeEnvironment.getApplication())
        // Marked done first so that the reset clearing this flag can be seen.
        FlipboardManager.instance.markFirstLaunchDone()
        val reset = activity.screen().pref("Settings reset data")

        reset.performClick()
        // Cancelling keeps the screen open and the first-launch flag done, and the exit event
        // reports a success of 0.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)
        assertFalse(FlipboardManager.instance.isFirstLaunch())
        assertEquals(0, submitted.last { it.action == UsageEvent.EventAction.exit }.data["success"])

        reset.performClick()
        // Confirming finishes the activity, makes the next launch a first launch, and reports a
        // success of 1.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(FlipboardManager.instance.isFirstLaunch())
        assertEquals(1, submitted.last { it.action == UsageEvent.EventAction.exit }.data["success"])
        // Sets the flag back after the reset.
        FlipboardManager.instance.markFirstLaunchDone()
    }

    @Test
    fun cacheSettingsFallBackOnUnknownStoredValues() {
        launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }
        // commit writes synchronously, so the getters below read these values at once; neither
        // value is a known size or location, so both fall back.
        GlobalPrefs.getGlobalSharedPrefs().edit().putString("cache_size", "3GB").putString("cache_location", "cloud").commit()
        assertEquals(CacheSettingsFragment.CacheSize.MB_128, CacheSettingsFragment.getCacheSize())
        assertEquals(CacheSettingsFragment.CacheLocation.EXTERNAL_STORAGE, CacheSettingsFragment.getCacheLocation())
        // A known location value is read as that location.
        GlobalPrefs.getGlobalSharedPrefs().edit().putString("cache_location", "internal").commit()
        assertEquals(CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE, CacheSettingsFragment.getCacheLocation())
    }

    @Test
    fun fullscreenCheckboxIsStoredAndApplied() {
        val activity = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }.get()
        val box = activity.screen().pref("Settings fullscreen") as CheckBoxPreference
        box.performClick()
        // Each read uses the opposite default, so the assertion needs the key to hold the value
        // just set.
        assertTrue(GlobalPrefs.getGlobalSharedPrefs().getBoolean("fullscreen", false))
        // The window flag follows the checkbox on the same activity instance, without recreation.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        box.performClick()
        assertFalse(GlobalPrefs.getGlobalSharedPrefs().getBoolean("fullscreen", true))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
    }

    @Test
    fun themeChoiceIsStoredAppliedAndSummarised() {
        val activity = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }.get()
        activity.screen().pref("Settings theme").performClick()
        idle()
        assertTrue(activity.screen() is RadioChoiceFragment)
        val dark = activity.screen().pref("Day night mode dark") as CheckBoxPreference
        // Picking dark sets both the app's own mode and AppCompat's default night mode.
        dark.performClick()
        assertEquals(DayNightManager.ThemeMode.DARK, DayNightManager.getMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Only one choice stays checked, and tapping the checked one leaves it checked.
        assertEquals(listOf(false, false, true), (0 until activity.screen().preferenceScreen.preferenceCount).map {
            (activity.screen().preferenceScreen.getPreference(it) as CheckBoxPreference).isChecked
        })
        dark.performClick()
        assertTrue(dark.isChecked)
    }

    @Test
    fun pageTurnModeChoiceStartsTheScrollingHome() {
        val activity = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }.get()
        activity.screen().pref("Settings display mode").performClick()
        idle()
        assertTrue(activity.screen() is PageTurnModeFragment)
        activity.screen().pref("Page turn mode scroll").performClick()
        // The scroll choice is read back through NglExperiment, and the same click unchecks the
        // flip choice.
        assertTrue(NglExperiment.shouldStartInNgl())
        assertFalse((activity.screen().pref("Page turn mode flip") as CheckBoxPreference).isChecked)
        activity.onBackPressed()
        idle()
        // Back on the main screen, the display-mode row shows the chosen option's title as its
        // summary.
        assertEquals("Page turn mode scroll", activity.screen().findPreference<Preference>("pref_key_display_mode")!!.summary)
    }

    @Test
    fun reduceDataUsageScreenSetsTheNetworkPolicy() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch { FLPreferenceActivity.startWithTarget(app, FLPreferenceActivity.TargetScreen.ReduceDataUsage) }.get()
        assertTrue(activity.screen() is DownloadPolicyFragment)
        assertEquals("Reduce data usage", activity.title())
        val enabled = activity.screen().pref("Download policy enabled") as CheckBoxPreference
        // Enabled is the checked choice before any change.
        assertTrue(enabled.isChecked)
        activity.screen().pref("Download policy ondemand").performClick()
        assertFalse(enabled.isChecked)
        // The choice is written straight to the network monitor's download policy.
        assertEquals("ondemand", FlipboardManager.instance.networkMonitor.downloadPolicy)
        assertEquals(StringRes.download_policy_ondemand, DownloadPolicyFragment.getSummaryRes())
        // Set directly, the value sometimes maps to the enabled summary, so the summary is derived
        // from the policy rather than from the last click.
        FlipboardManager.instance.networkMonitor.downloadPolicy = "sometimes"
        assertEquals(StringRes.download_policy_enabled, DownloadPolicyFragment.getSummaryRes())

        // An unknown target falls back to the main screen.
        val unknown = Intent(app, FLPreferenceActivity::class.java).putExtra("extra_target_screen", 42)
        // Built directly with the raw extra instead of through startWithTarget.
        val main = Robolectric.buildActivity(FLPreferenceActivity::class.java, unknown).setup().get()
        idle()
        assertTrue(main.screen() is SettingsFragment)
    }

    @Test
    fun widgetScreenSetsTheWidgetUpdateInterval() {
        val app = RuntimeEnvironment.getApplication()
        // Clearing the widget prefs gives the unset state checked below.
        FlipboardWidgetManager.widgetSharedPrefs.edit().clear().commit()
        val activity = launch { FLPreferenceActivity.startWithTarget(app, FLPreferenceActivity.TargetScreen.Widget) }.get()
        assertEquals("Widget", activity.title())
        // Unset means never.
        val never = activity.screen().pref("Widget update interval never") as CheckBoxPreference
        assertTrue(never.isChecked)
        activity.screen().pref("Widget update interval hourly").performClick()
        assertFalse(never.isChecked)
        assertEquals(FlipboardWidgetManager.Companion.UpdateInterval.HOURLY, FlipboardWidgetManager.updateInterval)
    }

    @Test
    fun subScreenTitleSurvivesRecreation() {
        val controller = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }
        controller.get().screen().pref("Settings reduce data usage").performClick()
        idle()
        // Opened from its row, the sub-screen takes that row's title, unlike a direct start that
        // titles it Reduce data usage; recreation must keep both the title and the fragment.
        controller.recreate()
        idle()
        assertEquals("Settings reduce data usage", controller.get().title())
        assertTrue(controller.get().screen() is DownloadPolicyFragment)
    }

    @Test
    fun internalToolsOverrideTheBaseUrl() {
        val activity = launch { FLPreferenceActivity.start(RuntimeEnvironment.getApplication()) }.get()
        // The internal tools screen is pushed by hand onto the back stack of the fragment
        // container.
        activity.supportFragmentManager.beginTransaction().replace(IdRes.fl_fragment, InternalToolsFragment()).addToBackStack(null).commit()
        idle()
        val urlPref = activity.screen().pref("Flap base URL")
        assertEquals("https://prod.service.example", urlPref.summary)

        urlPref.performClick()
        idle()
        var dialog = latestDialog()
        val list = dialog.listView
        // The dev entry is found by its adapter item, not by a fixed position.
        val dev = (0 until list.adapter.count).first { list.adapter.getItem(it) == "https://dev.service.example" }
        list.performItemClick(list.adapter.getView(dev, null, list), dev, dev.toLong())
        // Selecting the row only marks it; the positive button applies the choice.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://dev.service.example", FlapBaseUrlOverrides.getBaseUrl())
        assertEquals("https://dev.service.example", urlPref.summary)
        // A changed URL asks to restart the app, since the clients read it at start.
        assertTrue(ShadowDialog.getLatestDialog() !== dialog)

        // A custom URL that does not parse is not kept; a valid one is offered in the list.
        urlPref.performClick()
        idle()
        dialog = latestDialog()
        // The last row of the list opens the custom URL dialog with its text field.
        val add = dialog.listView.adapter.count - 1
        dialog.listView.performItemClick(null, add, add.toLong())
        idle()
        var custom = latestDialog()
        type(custom.findViewById<EditText>(IdRes.edit_text)!!, "not a url")
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(hasItem(latestDialog(), "not a url"))
        // The same last position still opens it, because the rejected URL added no row.
        latestDialog().listView.performItemClick(null, add, add.toLong())
        idle()
        custom = latestDialog()
        type(custom.findViewById<EditText>(IdRes.edit_text)!!, "http://localhost:9/")
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(hasItem(latestDialog(), "http://localhost:9/"))

        // Reset drops the override and the custom URLs.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("https://prod.service.example", FlapBaseUrlOverrides.getBaseUrl())
        // The custom URL set is removed from the prefs entirely, not just emptied.
        assertFalse(GlobalPrefs.getGlobalSharedPrefs().contains("pref_key_flap_base_url_custom_overrides_set"))
    }

    /**
     * Compares each adapter item to the string with equals.
     */
    private fun hasItem(dialog: AlertDialog, item: String) =
        (0 until dialog.listView.adapter.count).any { dialog.listView.adapter.getItem(it) == item }
}
