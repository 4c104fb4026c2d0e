/*
 * Checks where two rows of the settings screen lead, driving it under Robolectric. The about row
 * must start AboutActivity, which shows the app's version name and code and hosts a
 * LicensesFragment. The help row must start GenericFragmentActivity with the help URL from the
 * config. Each test builds the settings activity from the intent that FLPreferenceActivity.start
 * recorded, then taps a row found by its title and reads the next started intent.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun settingsAboutRowOpensTheVersionScreen() {
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.start(app)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Runs the main-thread work still queued after setup, so the preference fragment has its
        // screen before row() reads it.
        shadowOf(Looper.getMainLooper()).idle()
        row(settings, "Settings about").performClick()

        val intent: Intent = shadowOf(settings).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val texts = texts(activity.window.decorView)
        val manager = flipboard.service.FlipboardManager.instance
        // The version line must end with a space, the version name, a comma and the version code:
        // name 4.2 and code 4200 give " 4.2, 4200". The whole text list is the failure message.
        assertTrue(texts.toString(), texts.any { it.endsWith(" ${manager.getAppVersionName()}, ${manager.getAppVersionCode()}") })
        assertTrue(activity.supportFragmentManager.findFragmentById(IdRes.fl_fragment) is app.ui.LicensesFragment)
    }

    @Test
    fun settingsHelpRowOpensTheConfiguredHelpPage() {
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.start(app)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        row(settings, "Settings help").performClick()
        val intent: Intent = shadowOf(settings).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, intent.component!!.className)
        // The extra falls back to 0 when absent, so a missing extra fails this check.
        assertEquals(27, intent.getIntExtra("generic_fragment_type", 0))
        assertEquals(ConfigManager.getConfig().accountHelpURLString, intent.getStringExtra("extra_url"))
    }

    /**
     * Searches only the groups placed directly on the screen, one level deep. single() throws if
     * no row or more than one row has the title.
     */
    private fun row(settings: FLPreferenceActivity, title: String): Preference {
        val screen = (settings.supportFragmentManager.findFragmentById(IdRes.fl_fragment) as PreferenceFragmentCompat).preferenceScreen
        return (0 until screen.preferenceCount).map { screen.getPreference(it) }.filterIsInstance<PreferenceGroup>()
            .flatMap { group -> (0 until group.preferenceCount).map { group.getPreference(it) } }
            .single { it.title == title }
    }

    /**
     * Depth first, in child order. Buttons and fields are TextViews too, so their text is
     * collected.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
