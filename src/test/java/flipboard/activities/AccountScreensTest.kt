/*
 * Exercises the account activities against a test backend started once with nobody signed in, and
 * resets the user before each test. Tests build each activity from the intent its caller recorded.
 * They answer a for-result launch by passing the callee's result code back through the caller's
 * receiveResult. After any action that talks to the server they wait with Backend.settle, then
 * read the saved state back through the app's client to confirm what the server now holds.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import app.resources.R
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardNavigator
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.Backend
import testing.click
import testing.find
import testing.preference
import testing.tap
import testing.type

/** The account screens: the sign-in screen's callers, editing the account, and the list of a service's sections. */
@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.accounts"])
class AccountScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()

        /** Signs in with e-mail (or user name) and password through the app's own sign-in call. */
        fun signIn(nameOrEmail: String, password: String) = assertTrue(Backend.signIn(nameOrEmail, password))
    }

    @Before
    fun loggedOut() {
        // Tests that need an account sign in themselves after this reset.
        FlipboardManager.instance.resetUser()
    }

    @Test
    fun createAccountAndAccountSelectionHandBackWhatTheSignInScreenEndedWith() {
        // Signed out, the user backs out of the sign-in screen: the caller hears "cancelled".
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity::class.java).putExtra("extra_nav_from", "settings")).setup().get()
        // Set up alone, CreateAccountActivity starts the sign-in screen for a result and passes on
        // the extra_nav_from value it was given.
        val toLogin = shadowOf(create).nextStartedActivityForResult.intent
        assertEquals(AccountLoginActivity::class.java.name, toLogin.component!!.className)
        assertEquals("settings", toLogin.getStringExtra("extra_nav_from"))
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, toLogin).setup().get()
        // The cancel view is gone here, so back is the only way out that the test uses.
        assertEquals(View.GONE, login.findViewById<View>(R.id.account_login_cancel)!!.visibility)
        login.onBackPressed()
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        // The caller takes the cancellation as its own result and finishes, so whatever started it
        // hears "cancelled" in turn.
        shadowOf(create).receiveResult(toLogin, shadowOf(login).resultCode, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).resultCode)
        assertTrue(create.isFinishing)

        // Signed in, from the briefing: the sign-in screen ends at once with OK and starts the app over.
        signIn("casey@example.com", "reader1")
        val select = Robolectric.buildActivity(AccountSelectionActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AccountSelectionActivity::class.java)
                .putExtra("extra_initialized_from_briefing", true).putExtra("extra_nav_from", "settings")).setup().get()
        val toLogin2 = shadowOf(select).nextStartedActivityForResult.intent
        // The briefing flag wins over the nav-from extra: "settings" was passed in, yet the
        // sign-in screen receives "briefing" and is asked to open in login mode.
        assertEquals("briefing", toLogin2.getStringExtra("extra_nav_from"))
        assertTrue(toLogin2.getBooleanExtra("extra_start_in_login_mode", false))
        val login2 = Robolectric.buildActivity(AccountLoginActivity::class.java, toLogin2).setup().get()
        login2.onBackPressed()
        assertTrue(login2.isFinishing)
        // With a user already signed in, backing out still ends with OK and starts LaunchActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(login2).resultCode)
        assertEquals(LaunchActivity::class.java.name, shadowOf(login2).nextStartedActivity.component!!.className)
        shadowOf(select).receiveResult(toLogin2, shadowOf(login2).resultCode, null)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        assertTrue(select.isFinishing)
    }

    @Test
    fun editingTheAccountSavesItOnTheServerAndHere() {
        val app = RuntimeEnvironment.getApplication()
        // Without an account there is nothing to edit.
        assertTrue(Robolectric.buildActivity(UpdateAccountActivity::class.java, Intent(app, UpdateAccountActivity::class.java)).setup().get().isFinishing)

        signIn("casey@example.com", "reader1")
        val edit = Robolectric.buildActivity(UpdateAccountActivity::class.java, Intent(app, UpdateAccountActivity::class.java)).setup().get()
        val name = edit.findViewById<EditText>(R.id.account_update_name_edit)!!
        val bio = edit.findViewById<EditText>(R.id.account_update_bio_edit)!!
        val username = edit.findViewById<EditText>(R.id.account_update_username_edit)!!
        // The save control is found by its label. The checks below rely on its isEnabled following
        // validation.
        val save = find(edit.window.decorView, edit.getString(R.string.save))!!
        assertEquals("Casey Reader", name.text.toString())
        assertEquals("casey", username.text.toString())
        assertEquals("Reads about science and trains.", bio.text.toString())

        // A name is required; a new user name is saved once the server has found it free.
        type(name, "")
        // An empty name disables saving at once.
        assertFalse(save.isEnabled)
        type(name, "  Casey R.  ")
        type(username, "caseyr")
        // Right after a new user name is typed, saving stays disabled until the backend answers,
        // which settle waits for.
        assertFalse(save.isEnabled)
        Backend.settle { save.isEnabled }
        tap(edit.window.decorView, edit.getString(R.string.save))
        Backend.settle { edit.isFinishing }
        assertTrue(edit.isFinishing)
        // The spaces around the typed name are trimmed before saving.
        assertEquals("Casey R.", FlipboardManager.instance.user.getAccount("flipboard")!!.fullName)
        // getUserInfo(0) reads the profile back from the backend. The bio was not edited, so it
        // must be unchanged.
        val onServer = FlipboardManager.instance.flapClient.client.getUserInfo(0).blockingFirst()
        assertEquals(listOf("Casey R.", "caseyr"), onServer.myServices!!.single().let { listOf(it.name, it.screenName) })
        assertEquals("Reads about science and trains.", onServer.myServices!!.single().description)
    }

    @Test
    fun aProfileMadePrivateStaysPrivateOnTheSwitchAndTheServer() {
        signIn("casey@example.com", "reader1")
        val app = RuntimeEnvironment.getApplication()
        // visible() is added here, unlike the other edit tests, before the toggle is clicked.
        val edit = Robolectric.buildActivity(UpdateAccountActivity::class.java, Intent(app, UpdateAccountActivity::class.java)).setup().visible().get()
        val private = edit.findViewById<CompoundButton>(R.id.account_update_private_toggle)!!
        assertFalse(private.isChecked)
        click(private)
        // Turning the profile private asks for confirmation, accepted by its positive button. The
        // switch must stay checked after the server has taken the change.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        Backend.settle { FlipboardManager.instance.user.privateProfile }
        assertTrue(private.isChecked)
        assertTrue(FlipboardManager.instance.flapClient.client.getUserInfo(0).blockingFirst().privateProfile)
    }

    @Test
    fun aPasswordChangedFromTheSettingsSignsInFromThenOn() {
        signIn("riley@example.com", "walker3")
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.start(app)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The account's settings, then the row that opens the password form.
        listOf(R.string.settings_account, R.string.about_title).forEach {
            val shown = settings.supportFragmentManager.findFragmentById(R.id.fl_fragment) as PreferenceFragmentCompat
            preference(shown.preferenceScreen, settings.getString(it))!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The password form is hosted by GenericActivity, started from the settings screen, and
        // its button is tapped by its label within root_layout.
        val form = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val fields = form.findViewById<View>(R.id.root_layout)!!
        type(form.findViewById<EditText>(R.id.update_password_existing)!!, "walker3")
        type(form.findViewById<EditText>(R.id.update_password_new)!!, "walker33")
        tap(fields, form.getString(R.string.update_password))
        Backend.settle { form.isFinishing }
        assertTrue(form.isFinishing)
        // Signing in with the new password must now succeed, which shows that the change reached
        // the backend.
        signIn("riley@example.com", "walker33")
    }

    @Test
    fun serviceListShowsTheUsersSectionsOfThatServiceAndOpensOne() {
        signIn("casey@example.com", "reader1")
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        FlipboardNavigator.openServiceList(from, FlipboardManager.instance.getConfigService("flipboard"), null, "Flipboard")
        // The title passed to openServiceList becomes the list activity's title.
        val list = Robolectric.buildActivity(ServiceListActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        assertEquals("Flipboard", list.title)
        // The list is the first child of the content view.
        val view = list.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        val titles = (0 until view.adapter.count).map { view.adapter.getItem(it).toString() }
        // The synced sections of casey's account, after the cover stories (which has no title of its own).
        assertEquals(listOf("Technology", "Science", "Field Notes"), titles.drop(1))
        // The click is by position in the full adapter, so the index counts the untitled first
        // row. The opened section id keeps "%2F" encoded.
        shadowOf(view).performItemClick(titles.indexOf("Science"))
        val opened = shadowOf(list).nextStartedActivity
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra("extra_section_id"))
    }
}
