/*
 * Runs Google sign-in through the Play services sign-in client and reports a server auth code, not
 * an access token, as service "googleplus" with token type "authCode". start signs out any cached
 * account before launching the sign-in intent. handleActivityResult first offers each result to
 * the inherited credential handling and only then matches its own request code; after an OK result
 * is reported, the client is signed out again.
 */
package app.signin

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope

import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager.SignInMethod

class GoogleSignInProvider(
        private val activity: FragmentActivity,
        authScope: AuthScope,
        private val requestCode: Int,
        private val resultListener: SignInResultListener) : CredentialProvider(activity), SignInProvider {

    /**
     * Built on first use; asks for email, profile and a server auth code with the refresh-token
     * flag set, and adds the read-only YouTube scope only for AuthScope.YouTube.
     */
    private val signInClient by lazy { GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
            .also {
                when (authScope) {
                    AuthScope.YouTube -> {
                        it.requestScopes(Scope("https://www.googleapis.com/auth/youtube.readonly"))
                    }
                    else -> {}
                }
            }.build())
    }

    /**
     * The intent is launched only after any sign-out completes, because signOutThen runs the
     * lambda from the completion listener.
     */
    override fun start(activity: Activity) = signOutThen { activity.startActivityForResult(signInClient.signInIntent, requestCode) }

    /**
     * True when the credential handler claims the result or the request code matches; a matching
     * code is claimed even for result codes other than OK and CANCELED, which make no listener
     * call.
     */
    override fun handleActivityResult(activity: Activity, resultRequestCode: Int, resultCode: Int, data: Intent?) = handleCredentialResult(resultRequestCode, resultCode, data) || (resultRequestCode == requestCode).also { isSignInResult ->
        if (isSignInResult) {
            when (resultCode) {
                Activity.RESULT_OK -> GoogleSignIn.getSignedInAccountFromIntent(data).let { task ->
                    try {
                        // An unsuccessful task becomes null through takeIf and is reported as
                        // empty_token; the catch covers getResult throwing ApiException, whose
                        // status code is turned into its name.
                        task.takeIf { it.isSuccessful }?.getResult(ApiException::class.java)?.serverAuthCode.let {
                            if (it != null) {
                                resultListener.onSignInSuccess("googleplus", it, "authCode", null)
                            } else {
                                resultListener.onSignInError("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                            }
                        }
                    } catch (e: ApiException) {
                        resultListener.onSignInError("googleplus", null, GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                    }
                    signOutThen(null)
                }
                Activity.RESULT_CANCELED -> resultListener.onSignInCancelled(SignInMethod.google)
            }
        }
    }

    /**
     * Runs callback once the last signed-in account, if any, has been signed out, or at once when
     * there is none; a null callback only signs out.
     */
    private fun signOutThen(callback: (() -> Unit)?) {
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            signInClient.signOut().addOnCompleteListener { callback?.invoke() }
        } else {
            callback?.invoke()
        }
    }

    enum class AuthScope {
        SignInOnly,
        YouTube
    }

    companion object {
        /**
         * True only when Play services reports ConnectionResult.SUCCESS; every other status counts
         * as unavailable.
         */
        fun isAvailable(context: Context) = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
}
