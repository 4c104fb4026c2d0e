package flipboard.util

import android.app.Activity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Backend

/** E-mail/password sign-in, account creation and logout against the users of the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.signin"])
class SignInManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    /** What a sign-in call reported: null while it runs, then "ok" or the error message. */
    private class Outcome : SignInManager.SignInListener {
        var result: String? = null
        /**
         * Stays null unless a success callback arrived.
         */
        var hasToc: Boolean? = null
        override fun onSignInSuccess(method: SignInManager.SignInMethod, hasToc: Boolean, userCredential: SignInManager.UserCredential?) {
            this.hasToc = hasToc
            result = "ok"
        }

        override fun onSignInError(displayMessage: String?, userCredential: SignInManager.UserCredential?) {
            // A null message is stored as "error", so result still turns non-null and the caller's
            // settle loop stops.
            result = displayMessage ?: "error"
        }
    }

    private fun signIn(email: String, password: String): String? {
        val outcome = Outcome()
        SignInManager.createAccountWithPassword(email, password, null, false, outcome)
        // With a condition, settle allows at least 300 rounds of about 200 ms each; if the
        // listener never fires, null is returned.
        Backend.settle { outcome.result != null }
        return outcome.result
    }

    private val user get() = FlipboardManager.instance.user

    @Before
    fun loggedOut() {
        // Drops whatever user a previous test signed in and sets the first-launch flag, so each
        // test starts logged out at a first launch.
        FlipboardManager.instance.resetUser()
        FlipboardManager.instance.markFirstLaunch()
    }

    @Test
    fun emailAndPasswordSignInTheStandInsUserAndAWrongPasswordIsRefused() {
        assertEquals("Unknown sign in error", signIn("casey@example.com", "wrong"))
        assertTrue(user.needsFlipboardAccount())
        assertEquals("Unknown sign in error", signIn("nobody@example.com", "reader1"))
        // The refused attempts leave the first launch in place; only the successful sign-in below
        // ends it.
        assertTrue(FlipboardManager.instance.isFirstLaunch())

        assertEquals("ok", signIn("casey@example.com", "reader1"))
        assertEquals("1001", user.uid)
        assertTrue(user.isLoggedIn())
        assertEquals("casey", user.getAccount("flipboard")!!.username)
        assertFalse(FlipboardManager.instance.isFirstLaunch())
    }

    @Test
    fun aNewEmailCreatesAnAccountAndATakenOneIsRefused() {
        val outcome = Outcome()
        SignInManager.signIn("sam@example.com", "walker9", "Sam New", null, outcome)
        Backend.settle { outcome.result != null }
        assertEquals("ok", outcome.result)
        // A created account gets some uid other than the logged-out "0".
        assertNotEquals("0", user.uid)
        assertEquals("sam", user.getAccount("flipboard")!!.username)

        FlipboardManager.instance.resetUser()
        val taken = Outcome()
        SignInManager.signIn("morgan@example.com", "curator2", "Morgan Again", null, taken)
        Backend.settle { taken.result != null }
        assertEquals("that email is taken", taken.result)
        assertTrue(user.needsFlipboardAccount())
    }

    @Test
    fun logoutLeavesASignedOutUserAndStartsTheFirstLaunchAgain() {
        // The first argument is a bare username rather than an e-mail address, and sign-in still
        // reports success.
        assertEquals("ok", signIn("riley", "walker3"))
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        FlipboardManager.instance.logout(screen)
        assertTrue(screen.isFinishing)
        assertEquals("0", user.uid)
        assertFalse(user.isLoggedIn())
        assertNull(user.getAccount("flipboard"))
        assertTrue(FlipboardManager.instance.isFirstLaunch())
    }
}
