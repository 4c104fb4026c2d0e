package app.signin

import android.app.Activity
import android.content.Intent

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import flipboard.service.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager.SignInMethod

import g3.f_2
import g3.h_2
import g3.j_2

class FacebookSignInProvider(private val resultListener: SignInResultListener) : SignInProvider {

    /**
     * One callback manager per provider; it must outlive the login so the later activity result
     * can be routed to it.
     */
    private val callbackManager = f_2.a_2.a()

    override fun start(activity: Activity) {
        // A current, unexpired token is reused and the login screen is skipped.
        val accessToken = AccessToken.q.e()
        if (accessToken != null && !accessToken.r()) {
            resultListener.onSignInSuccess("facebook", accessToken.n(), null, null)
        } else {
            // The callback is registered again on every start that needs a login.
            LoginManager.getInstance().registerCallback(callbackManager, object : h_2<LoginResult> {
                override fun b() = resultListener.onSignInCancelled(SignInMethod.facebook)

                override fun c(error: j_2) = resultListener.onSignInError("facebook", null, error.message)

                // A null result or token is reported as an empty-token error rather than success.
                override fun a(loginResult: LoginResult?) {
                    val token = loginResult?.accessToken?.n()
                    if (token != null) {
                        resultListener.onSignInSuccess("facebook", token, null, null)
                    } else {
                        resultListener.onSignInError("facebook", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
            })
            // Read permissions come from a comma-separated config value.
            LoginManager.getInstance().j(activity, getConfigSetting().facebookSingleSignOnReadPermissions.split(','))
        }
    }

    /**
     * The callback manager decides whether the result belongs to Facebook.
     */
    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = callbackManager.a(requestCode, resultCode, data)
}
