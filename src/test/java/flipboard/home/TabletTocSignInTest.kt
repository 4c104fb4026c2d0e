/*
 * A Robolectric test on a large landscape device with no signed-in user. The app's launcher intent
 * opens TabletTocActivity, and a swipe reaches the contents, which show the sign-in prompt. The
 * avatar leads to the profile window, whose login button starts AccountLoginActivity for a result.
 * The email and the password go in as two steps of the login form. Once the login screen finishes,
 * the contents header must show the signed-in user's name.
 */
package flipboard.home

import android.view.View
import android.widget.EditText
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.click
import testing.swipe
import testing.tap
import testing.texts
import testing.type
import testing.windows

@RunWith(RobolectricTestRunner::class)
// A tablet-sized device, logged out, in its own sandbox (the tablet mode is settled once per sandbox).
@Config(application = Backend.App::class, qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["sandbox.tablettocsignin"])
class TabletTocSignInTest {
    companion object {
        /**
         * Passing no user gives a logged-out start.
         */
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun theContentsHeaderShowsTheNameOfTheUserWhoSignsInFromIt() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.instance.markFirstLaunchDone()
        // Uses the app's own launcher intent, as a home screen would send it.
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        swipe(toc.presenter.flipView)
        Backend.settle { texts(toc.window.decorView).contains(toc.getString(R.string.sign_in_prompt)) }
        assertTrue(texts(toc.window.decorView).contains(toc.getString(R.string.sign_in_prompt)))

        // The avatar opens the profile, whose prompt signs in.
        click(toc.findViewById<View>(R.id.avatarButton)!!)
        Backend.settle(10)
        // The profile opens in a new window, so its button is looked up in the topmost one.
        click(windows().last().findViewById<View>(R.id.profile_login_button)!!)
        // The login is started for a result, so its intent is read from the for-result record.
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(toc).nextStartedActivityForResult.intent).setup().get()
        tap(login.window.decorView, login.getString(R.string.auth_email))
        // Email first, then password: after each entry the login button is pressed and the test
        // waits until the password field is shown.
        listOf("casey" to R.id.account_login_email_input, "reader1" to R.id.account_login_password_input).forEach { (text, field) ->
            type(login.findViewById<EditText>(field)!!, text)
            click(login.findViewById<View>(R.id.account_login_button)!!)
            Backend.settle { login.findViewById<View>(R.id.account_login_password_input)!!.isShown }
        }
        // The login screen finishing marks the end of the sign-in.
        Backend.settle { login.isFinishing }

        // The header under the profile names her at once.
        Backend.settle { texts(toc.window.decorView).contains("Casey Reader") }
        assertTrue(texts(toc.window.decorView).toString(), texts(toc.window.decorView).contains("Casey Reader"))
    }
}
