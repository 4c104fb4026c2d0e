package app.signin

import android.app.Activity
import android.content.Intent

/**
 * Sign-in through Twitter. No Twitter sign-in library is part of this build, so starting it
 * reports that the service is unavailable, and it claims no activity result.
 */
class TwitterSignInProvider(private val resultListener: SignInResultListener) : SignInProvider {

    override fun start(activity: Activity) = resultListener.onSignInError("twitter", null, "service_unavailable")

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false
}
