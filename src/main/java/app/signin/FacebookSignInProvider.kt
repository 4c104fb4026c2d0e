/*
 * Runs a Facebook login and reports its outcome to the listener under the service name "facebook".
 * start either reuses a still-valid token at once or registers a callback with the shared
 * LoginManager and opens the login UI. That callback fires only after the host passes the activity
 * result to handleActivityResult, which hands it to this instance's CallbackManager.
 */
package app.signin

import android.app.Activity
import android.content.Intent

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import flipboard.service.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager.SignInMethod

class FacebookSignInProvider(private val resultListener: SignInResultListener) : SignInProvider {

    private val callbackManager = CallbackManager.Factory.create()

    override fun start(activity: Activity) {
        val accessToken = AccessToken.getCurrentAccessToken()
        // A current, unexpired token skips the login UI and succeeds synchronously.
        if (accessToken != null && !accessToken.isExpired) {
            resultListener.onSignInSuccess("facebook", accessToken.token, null, null)
        } else {
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onCancel() = resultListener.onSignInCancelled(SignInMethod.facebook)

                override fun onError(error: FacebookException) = resultListener.onSignInError("facebook", null, error.message)

                override fun onSuccess(loginResult: LoginResult?) {
                    val token = loginResult?.accessToken?.token
                    if (token != null) {
                        resultListener.onSignInSuccess("facebook", token, null, null)
                    } else {
                        // A success without a token is reported as an error named by empty_token.
                        resultListener.onSignInError("facebook", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
            })
            // The setting is split on commas without trimming, so "email,public_profile" gives two
            // clean permissions, while "email, public_profile" keeps a leading space on the
            // second.
            LoginManager.getInstance().logInWithReadPermissions(activity, getConfigSetting().facebookSingleSignOnReadPermissions.split(','))
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = callbackManager.onActivityResult(requestCode, resultCode, data)
}
