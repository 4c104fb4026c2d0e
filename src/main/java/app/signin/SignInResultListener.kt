/*
 * Callbacks for sign-in outcomes; success and error name the service by string, while cancellation
 * uses SignInMethod.
 */
package app.signin

import flipboard.util.SignInManager.SignInMethod

interface SignInResultListener {
    fun onSignInSuccess(service: String, token: String, tokenType: String?, apiServerUrl: String?)
    fun onSignInCancelled(signInMethod: SignInMethod)
    fun onSignInError(service: String, action: String?, error: String?)
}
