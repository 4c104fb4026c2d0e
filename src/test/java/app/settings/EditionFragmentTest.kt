/*
 * Opens the settings screen against the Backend test server and goes through the content guide row
 * to pick an edition. It checks the edition list, the checked entry, the language and locale
 * ContentGuideManager stores, and the summary a fresh settings screen then shows. Helpers find the
 * current preference fragment by its container id, then flatten one level of groups to reach a row
 * by its title. The @After step puts language and locale back to the system default.
 */
package app.settings

import android.content.Intent
import android.os.Looper
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ContentGuideManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class EditionFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    /** The chosen edition is kept in the app's settings store, which outlives one test here. */
    @After
    fun systemEdition() {
        ContentGuideManager.setLanguage("use_system_default")
        ContentGuideManager.setLocale("use_system_default")
    }

    private fun openSettings(): FLPreferenceActivity {
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.start(app)
        // The intent that start sends is taken from the application's started activities and used
        // to build the activity.
        val intent: Intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup().get()
    }

    private fun FLPreferenceActivity.screen() = supportFragmentManager.findFragmentById(IdRes.fl_fragment) as PreferenceFragmentCompat

    private fun PreferenceFragmentCompat.rows() = (0 until preferenceScreen.preferenceCount).map { preferenceScreen.getPreference(it) }

    /**
     * Groups are opened only one level deep, and first throws if no row carries the title.
     */
    private fun FLPreferenceActivity.contentGuideRow(): Preference =
        screen().rows().flatMap { (it as? androidx.preference.PreferenceGroup)?.let { g -> (0 until g.preferenceCount).map(g::getPreference) } ?: listOf(it) }
            .first { it.title == getString(StringRes.settings_content_guide) }

    @Test
    fun aChosenEditionIsTheGuideTheServerSendsFromThenOn() {
        val settings = openSettings()
        // The summary first shows the edition the server reports as current.
        Backend.settle { settings.contentGuideRow().summary == "U.S." }
        assertEquals("U.S.", settings.contentGuideRow().summary)

        settings.contentGuideRow().performClick()
        // Idling the main looper lets the swap to the edition list finish.
        shadowOf(Looper.getMainLooper()).idle()
        val editions = settings.screen()
        assertTrue(editions is EditionFragment)
        assertEquals(listOf(settings.getString(StringRes.use_system_default), "U.S.", "Deutschland"), editions.rows().map { it.title.toString() })
        // Exactly one row is checked: the current edition.
        assertEquals(listOf("U.S."), editions.rows().filter { (it as CheckBoxPreference).isChecked }.map { it.title.toString() })

        // Picking a row stores its language and locale at once, with no wait.
        editions.rows().first { it.title == "Deutschland" }.performClick()
        assertEquals("de", ContentGuideManager.getLanguage())
        assertEquals("de_DE", ContentGuideManager.getLocale())
        // Settings opened again ask for the guide of the chosen edition, which the server marks as current.
        val again = openSettings()
        Backend.settle { again.contentGuideRow().summary == "Deutschland" }
        assertEquals("Deutschland", again.contentGuideRow().summary)
    }
}
