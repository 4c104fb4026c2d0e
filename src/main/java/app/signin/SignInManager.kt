/*
 * Owns one optional provider per sign-in method and routes start requests and activity results to
 * them. A provider exists only after its init call, whose result tells the caller whether that
 * method can be offered. Activity results go to the created providers in a fixed order until one
 * claims them. Credential requests and saves go only to the Google provider.
 */
package app.signin

import actions.FirstLaunchController
import actions.ThanksHelper
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager.SignInMethod
import flipboard.util.SignInManager.UserCredential

class SignInManager(private val flipboardActivity: FlipboardActivity, private val allowSamsung: Boolean, private val resultListener: SignInResultListener) {

    private var googleProvider: GoogleSignInProvider? = null
    private var facebookProvider: FacebookSignInProvider? = null
    private var twitterProvider: TwitterSignInProvider? = null
    private var samsungProvider: SamsungSignInProvider? = null

    /**
     * Order is Facebook, Google, Twitter, Samsung; firstOrNull stops at the first provider
     * returning true, so later providers never see a claimed result. False when none claims it or
     * none was initialized.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return listOf(facebookProvider, googleProvider, twitterProvider, samsungProvider).filterNotNull()
                .firstOrNull { it.handleActivityResult(flipboardActivity, requestCode, resultCode, data) } != null
    }

    /**
     * True means the flow was started, not that sign-in succeeded; the outcome arrives later
     * through resultListener.
     */
    fun signIn(signInMethod: SignInMethod, isSignUp: Boolean, isRetry: Boolean, navFrom: String): Boolean {
        FirstLaunchController.trackTapAction(isSignUp, navFrom, signInMethod)
        // When the no-network dialog is shown, the attempt is tracked as a no_network error and
        // nothing is started.
        if (FirstLaunchController.showNoNetworkDialog(flipboardActivity)) {
            flipboard.util.SignInManager.trackSignInError(UsageEvent.EventDataType.no_network.name, signInMethod, isRetry)
            return false
        }
        // A method whose provider was never initialized does nothing here yet still returns true;
        // the flipboard method never starts a provider.
        when (signInMethod) {
            SignInMethod.google -> googleProvider?.start(flipboardActivity)
            SignInMethod.facebook -> facebookProvider?.start(flipboardActivity)
            SignInMethod.twitter -> twitterProvider?.start(flipboardActivity)
            SignInMethod.samsung -> samsungProvider?.start(flipboardActivity)
            SignInMethod.flipboard -> {}
        }
        return true
    }

    /**
     * Only the email goes to the Google provider; without one, nothing happens.
     */
    fun saveCredential(userCredential: UserCredential) {
        googleProvider?.saveCredential(userCredential.email)
    }

    /**
     * Always creates the provider and returns true; a second call replaces the previous instance.
     */
    fun initFacebook() = FacebookSignInProvider(resultListener).let { facebookProvider = it; true }

    fun initGoogle(requestCode: Int): Boolean {
        val available = GoogleSignInProvider.isAvailable(flipboardActivity)
        if (available) {
            googleProvider = GoogleSignInProvider(flipboardActivity, GoogleSignInProvider.AuthScope.SignInOnly, requestCode, resultListener)
        }
        return available
    }

    /**
     * The gate short-circuits: with neither shouldShowThanks nor allowSamsung true, availability
     * is not checked and false is returned. Example: allowSamsung true but the package missing
     * gives false and leaves samsungProvider null.
     */
    fun initSamsung(signInRequestCode: Int, accountRequestCode: Int) = (ThanksHelper.shouldShowThanks() || allowSamsung) && SamsungSignInProvider.isAvailable(flipboardActivity).let {
        if (it) {
            samsungProvider = SamsungSignInProvider(signInRequestCode, accountRequestCode, resultListener)
        }
        it
    }

    fun initTwitter() = TwitterSignInProvider(resultListener).let { twitterProvider = it; true }

    /**
     * Reports whether the Google provider exists, not whether credentials were requested: with no
     * network it still returns true after tracking no_network under the flipboard method.
     */
    fun requestCredentials(isRetry: Boolean, requestCode: Int, resultCode: Int, credentialResultListener: CredentialProvider.ResultListener): Boolean {
        val googleInitialized = googleProvider != null
        if (googleInitialized) {
            if (FirstLaunchController.showNoNetworkDialog(flipboardActivity)) {
                flipboard.util.SignInManager.trackSignInError(UsageEvent.EventDataType.no_network.name, SignInMethod.flipboard, isRetry)
            } else {
                googleProvider?.requestCredentials(flipboardActivity, requestCode, resultCode, credentialResultListener)
            }
        }
        return googleInitialized
    }

    /**
     * Without a Google provider or a credential, the completion lambda is called directly, so
     * callers can continue in both cases.
     */
    fun saveCredentials(credential: UserCredential?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        if (googleProvider != null && credential != null) {
            googleProvider?.saveCredentials(flipboardActivity, credential.email, credential.password, requestCode, onCredentialSaveComplete)
        } else {
            onCredentialSaveComplete()
        }
    }
}
