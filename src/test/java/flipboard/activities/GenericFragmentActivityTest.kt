/*
 * Checks how GenericFragmentActivity is reached and what it shows, against the Backend server that
 * the companion starts with nobody signed in. The first test builds the activity directly from
 * createIntent, and with no extras it must finish. The second opens a magazine, taps the
 * contributor line on its cover, and builds the activity from the intent that tap started. The
 * third opens the settings screen, clicks its help preference, and checks the URL the WebView
 * loads. A recursive helper finds a preference by its title.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.ListView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.SectionNavigator
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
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
import testing.find
import testing.showSection
import testing.tap
import testing.texts
import testing.views
import ui.RequestLogFragment
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class GenericFragmentActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start(user = null)
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun showsTheRequestedFragmentUnderItsTitle() {

        val app = RuntimeEnvironment.getApplication()
        // As the internal tools' "Request Logs" row opens it.
        val intent = GenericFragmentActivity.createIntent(app, "Request Logs", 3, "settings")
        val activity = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        assertEquals("Request Logs", activity.findViewById<FLToolbar>(IdRes.flToolbar)!!.title.toString())
        // The activity adds its fragment under the tag "generic_fragment_type", which is how the
        // test finds it.
        val fragment = activity.supportFragmentManager.findFragmentByTag("generic_fragment_type")
        assertTrue(fragment is RequestLogFragment)
        assertTrue(fragment!!.view is ListView)
        assertEquals("request_log", activity.getScreenName())

        // Without extras there is nothing to show: the screen closes.
        val bare = Robolectric.buildActivity(GenericFragmentActivity::class.java, Intent(app, GenericFragmentActivity::class.java)).create().get()
        assertTrue(bare.isFinishing)
    }

    @Test
    fun magazineCoverShowsTheContributorsAndATapListsThemWithTheOwner() {
        // Marks the first launch as done before any section opens, as the compose test also does.
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/magazine%2F501").open(from, "test")
        val page = showSection(shadowOf(from).nextStartedActivity)
        // The cover opening the magazine's feed names its owner and contributor, with their faces.
        Backend.settle { find(page.window.decorView, "Morgan Curator, Riley Walker") != null }
        // Two faces show, one for the owner and one for the contributor named in the text above.
        val faces = page.findViewById<OverlappingFacePileView>(IdRes.section_cover_contributor_avatars)!!
        assertTrue(faces.isShown && faces.childCount == 2)
        tap(page.window.decorView, "Morgan Curator, Riley Walker")
        // The tap on the names starts a GenericFragmentActivity, which the test builds from the
        // intent that the tap started.
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val list = screen.findViewById<ListView>(IdRes.M8)!!
        // The rows fill in after a server reply, so the test waits before it reads them.
        Backend.settle { texts(list).containsAll(listOf("Morgan Curator", "Riley Walker")) }
        val rows = texts(list)
        assertTrue(rows.toString(), rows.containsAll(listOf("Morgan Curator", "Riley Walker")))
    }

    @Test
    fun settingsHelpOpensTheConfiguredPage() {
        val app = RuntimeEnvironment.getApplication()
        // Waits until the config has loaded its help URL, because the help page the WebView loads
        // is compared with the Backend's URL below.
        Backend.settle { ConfigManager.config.accountHelpURLString != null }
        // start() launches from the application context, so the started intent is read from the
        // application's shadow.
        FLPreferenceActivity.start(app)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(IdRes.fl_fragment) as PreferenceFragmentCompat
        // The help preference can sit inside a category, so it is found with the recursive search
        // by its localized title.
        screen.preferenceScreen.find(settings.getString(StringRes.settings_help))!!.performClick()
        val help = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // single() fails unless the help screen holds exactly one WebView.
        assertEquals(Backend.url + "/page/help", shadowOf(views(help.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl)
    }

    /**
     * Searches depth first: each child's title is compared, and if it does not match and the child
     * is a group, that group is searched in turn. The first hit is returned, or null. For example,
     * a screen holding a category that holds "Help" returns that nested preference.
     */
    private fun PreferenceGroup.find(title: String): Preference? = (0 until preferenceCount).map(::getPreference)
        .firstNotNullOfOrNull { if (it.title?.toString() == title) it else (it as? PreferenceGroup)?.find(title) }
}
