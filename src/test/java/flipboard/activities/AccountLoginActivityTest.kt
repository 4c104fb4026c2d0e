/*
 * Walks the sign-in screen the way a user would, against a test backend started once for the class
 * with nobody signed in. Before each test the user is reset and the install marked as a first
 * launch, so the launcher opens the topic picker. Tests reach the sign-in screen from that picker
 * or from a settings row. They type into whichever field shows, tap the button and wait with
 * Backend.settle until the screen answers. A result is passed back by giving the sign-in screen's
 * result code to the caller's shadow, and the caller must then start one of the home activities.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import app.resources.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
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
import testing.Backend
import testing.click
import testing.preference
import testing.tap
import testing.type

/** The sign-in screen, reached from a fresh install's first launch and from the settings, typed into as a user would. */
@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.accountlogin"])
class AccountLoginActivityTest {
    companion object {
        /**
         * The backend lives for the whole class, and user = null leaves nobody signed in.
         */
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Starting either of the two counts as reaching home.
     */
    private val homes = setOf(HomeCarouselActivity::class.java.name, TabletTocActivity::class.java.name)

    @Before
    fun freshInstall() {
        // Both steps run before every test, so each test starts signed out on a first launch, the
        // state in which topicPicker() expects LaunchActivity to open the picker.
        FlipboardManager.instance.resetUser()
        FlipboardManager.instance.markFirstLaunch()
    }

    /** The topic picker that a fresh install's launch opens. */
    private fun topicPicker(): TopicPickerActivity {
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Builds the picker from the intent the launcher recorded rather than letting Robolectric
        // start it.
        return Robolectric.buildActivity(TopicPickerActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    /** The sign-in screen that [caller] started, on its e-mail step (reached by its e-mail button unless it opens there). */
    private fun signInScreen(caller: Activity, opensOnEmail: Boolean = false): Pair<Intent, AccountLoginActivity> {
        // Reads the for-result record, so the returned intent is the one later passed to the
        // caller's receiveResult.
        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
        // Taps the e-mail button by its visible label. Callers whose screen opens on the e-mail
        // step skip the tap.
        if (!opensOnEmail) tap(screen.window.decorView, screen.getString(R.string.auth_email))
        return intent to screen
    }

    /** Types [text] into the field the screen shows and taps its button; then waits for the screen to answer. */
    private fun AccountLoginActivity.enter(text: String, answered: () -> Boolean = { true }) {
        // Exactly one of the two inputs must show. single() throws if both or neither do, which
        // catches a screen on an unexpected step.
        type(listOf(R.id.account_login_email_input, R.id.account_login_password_input).map { findViewById<EditText>(it)!! }
            .single { it.visibility == View.VISIBLE }, text)
        click(findViewById<View>(R.id.account_login_button)!!)
        // The default answered is already true, for input the screen rejects by itself with
        // nothing sent.
        Backend.settle { answered() }
    }

    private fun AccountLoginActivity.error() = findViewById<TextView>(R.id.account_login_error)!!.text.toString()
    /**
     * The visible password input is how the tests tell that the e-mail step is over.
     */
    private fun AccountLoginActivity.askingPassword() = findViewById<View>(R.id.account_login_password_input)!!.visibility == View.VISIBLE

    @Test
    fun theTopicPickersLoginSignsInAndTheLaunchStartsOverAtHome() {
        val picker = topicPicker()
        click(picker.findViewById<View>(R.id.topic_picker_login_button)!!)
        // The intent is not needed, because this flow ends by the app starting over rather than
        // returning to the picker.
        val (_, screen) = signInScreen(picker)
        // A user name is no e-mail of a new account: the screen asks for the password of the login.
        screen.enter("casey") { screen.askingPassword() }
        assertEquals(screen.getString(R.string.login_header), screen.findViewById<TextView>(R.id.account_login_header)!!.text.toString())
        screen.enter("reader1") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The uid proves the backend signed the login in, not just that the screen closed.
        assertEquals("1001", FlipboardManager.instance.user.uid)

        // On success the sign-in screen itself starts LaunchActivity, and building that launcher
        // must lead on to a home activity.
        val relaunch = shadowOf(screen).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, relaunch.component!!.className)
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, relaunch).setup().get()
        assertTrue(shadowOf(launcher).nextStartedActivity.component!!.className in homes)
    }

    @Test
    fun aNewEmailFromTheTopicPickersContinueMakesAnAccountThatGoesHome() {
        val picker = topicPicker()
        // Waits until the picker shows exactly three tags, then selects every one. The tags()
        // helper is shared with TopicPickerActivityTest.
        Backend.settle { TopicPickerActivityTest.tags(picker.window.decorView).size == 3 }
        TopicPickerActivityTest.tags(picker.window.decorView).forEach { click(it) }
        click(picker.findViewById<View>(R.id.topic_picker_continue_button)!!)
        val (intent, screen) = signInScreen(picker)
        screen.enter("jo@garden.example") { screen.askingPassword() }
        assertEquals(screen.getString(R.string.create_password), screen.findViewById<TextView>(R.id.account_login_header)!!.text.toString())

        // A password shorter than the config's rule is not sent.
        screen.enter("sun")
        // The error message takes the minimum length, 6, as its format argument. "sun" has 3
        // characters, so it gets that message and is not sent.
        assertEquals(screen.getString(R.string.password_too_short, 6), screen.error())
        screen.enter("sunflower9") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val user = FlipboardManager.instance.user
        // The test expects the account's user name to be the part of the e-mail before the at
        // sign.
        assertEquals("jo", user.getAccount("flipboard")!!.username)

        // Hands the sign-in result back as the system would. Only after this does the picker go
        // home, with the chosen topics among the user's sections.
        shadowOf(picker).receiveResult(intent, shadowOf(screen).resultCode, null)
        assertTrue(shadowOf(picker).nextStartedActivity.component!!.className in homes)
        // Section remote ids keep the topic path URL-encoded, "%2F" in place of "/".
        assertTrue(user.sections.map { it.remoteId }.containsAll(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Ftravel")))
    }

    /** The settings screen, with its preference titled [title] tapped. */
    private fun settingsTapping(title: Int): FLPreferenceActivity {
        FLPreferenceActivity.start(app)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val preferences = (settings.supportFragmentManager.findFragmentById(R.id.fl_fragment) as PreferenceFragmentCompat).preferenceScreen
        preference(preferences, settings.getString(title))!!.performClick()
        return settings
    }

    @Test
    fun theSettingsCreateAccountAsksTheEmailAtOnceAndMakesTheAccount() {
        val settings = settingsTapping(R.string.settings_create_account)
        // The create-account row opens straight on the e-mail step, so no e-mail button is tapped.
        val (intent, screen) = signInScreen(settings, opensOnEmail = true)
        screen.enter("fern@garden.example") { screen.askingPassword() }
        assertEquals(screen.getString(R.string.create_password), screen.findViewById<TextView>(R.id.account_login_header)!!.text.toString())
        screen.enter("sunflower") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("fern", FlipboardManager.instance.user.getAccount("flipboard")!!.username)
        shadowOf(settings).receiveResult(intent, shadowOf(screen).resultCode, null)
        assertTrue(shadowOf(settings).nextStartedActivity.component!!.className in homes)
    }

    @Test
    fun aWrongPasswordIsRefusedInPlaceAndTheSettingsLogInSignsIn() {
        val settings = settingsTapping(R.string.settings_log_in)
        val (intent, screen) = signInScreen(settings)
        screen.enter("casey@example.com") { screen.askingPassword() }

        // An empty field is not sent; a wrong password is refused in place and signs nobody in.
        screen.enter("")
        // The empty field is refused at once, with no wait on the backend.
        assertEquals(screen.getString(R.string.field_required), screen.error())
        // Waits until any error shows, then checks that it is the generic sign-in error and that
        // the user still needs an account.
        screen.enter("wrong") { screen.error().isNotEmpty() }
        assertEquals(screen.getString(R.string.unknown_sign_in_error), screen.error())
        assertFalse(screen.isFinishing)
        assertTrue(FlipboardManager.instance.user.needsFlipboardAccount())

        screen.enter("reader1") { screen.isFinishing }
        shadowOf(settings).receiveResult(intent, shadowOf(screen).resultCode, null)
        assertTrue(shadowOf(settings).nextStartedActivity.component!!.className in homes)
    }
}
