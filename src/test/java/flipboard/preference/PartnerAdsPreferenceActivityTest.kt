/*
 * Drives the partner-ads settings screen under Robolectric, before each test running
 * AppPrefs.useCurrentApp. The activity is built from the intent its start helper fires, the
 * preference fragment is taken from the fragment container, and preferences are found by title and
 * clicked as a user would. The ad override dialog is used to save a value and then clear it, and
 * each time the stored override and the preference summary must change together. The GAM
 * direct-request checkbox is checked against its shared-preference key.
 */
package flipboard.preference

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.settings.FlintFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlintOverrideSettings
import flipboard.service.GlobalPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppPrefs
import testing.type
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
class PartnerAdsPreferenceActivityTest {
    @Before
    fun freshPrefs() = AppPrefs.useCurrentApp()

    /**
     * Searches this group and any nested groups depth first and returns the first preference whose
     * title matches. A preference with a null title never matches, and null means no preference
     * anywhere has that title.
     */
    private fun PreferenceGroup.find(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.title?.toString() == title) return p
            if (p is PreferenceGroup) p.find(title)?.let { return it }
        }
        return null
    }

    @Test
    fun adOverridesAreStoredForTheAdRequests() {
        val app = RuntimeEnvironment.getApplication()
        PartnerAdsPreferenceActivity.start(app)
        // The start helper only fires an intent, which the shadow application captures so the
        // activity can be built from that same intent.
        val intent: Intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java, intent).setup().get()
        // Idling the main looper lets work posted during setup run before the views and fragments
        // are queried.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Settings", activity.findViewById<FLToolbar>(IdRes.toolbar)!!.title.toString())
        val screen = activity.supportFragmentManager.findFragmentById(IdRes.fl_fragment) as PreferenceFragmentCompat
        assertTrue(screen is FlintFragment)

        val adOverride = screen.preferenceScreen.find("Ad override")!!
        assertEquals("(No override)", adOverride.summary)
        adOverride.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The typed value has spaces around it, and the assertions below expect it to be stored
        // and shown trimmed to 4711.
        type(dialog.findViewById<EditText>(IdRes.text1)!!, " 4711 ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("4711", FlintOverrideSettings.adOverride)
        assertEquals("4711", adOverride.summary)
        // Clear removes it again.
        adOverride.performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The neutral button clears the override: the stored value goes back to null and the
        // summary back to the no-override text.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(FlintOverrideSettings.adOverride)
        assertEquals("(No override)", adOverride.summary)

        (screen.preferenceScreen.find("Enable GAM direct request") as CheckBoxPreference).performClick()
        // The default of false means this passes only if the click wrote true under the key.
        assertTrue(GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_dfp_direct_request", false))
    }
}
