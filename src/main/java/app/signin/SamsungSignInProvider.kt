/*
 * Signs in through the Samsung account app in two activity steps, each with its own request code.
 * start opens the app's account screen; an OK result with the disclaimer accepted launches a
 * second request for an access token. That result becomes a success carrying the token and the API
 * server URL. handleActivityResult claims both request codes and returns false for any other, so
 * the caller can try another provider.
 */
package app.signin

import android.app.Activity
import android.content.Context
import android.content.Intent

import app.common.ViewUtils
import app.resources.R.string as StringRes
import flipboard.service.ConfigManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager.SignInMethod

class SamsungSignInProvider(private val signInRequestCode: Int,
                            private val accountRequestCode: Int,
                            private val resultListener: SignInResultListener) : SignInProvider {

    override fun start(activity: Activity) = activity.startActivityForResult(Intent().apply {
        setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        putExtra("OSP_VER", "OSP_02")
    }, signInRequestCode)

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        signInRequestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Anything but an explicit true, including a missing intent or extra, counts
                    // as the disclaimer not being accepted.
                    if (data?.getBooleanExtra("is_agree_to_disclaimer", false) == true) {
                        // The second step asks for extra account fields, including api_server_url,
                        // which is read back from the token result below.
                        activity.startActivityForResult(Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN").apply {
                            putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                            putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                        }, accountRequestCode)
                    } else {
                        resultListener.onSignInError("samsung", activity.getString(StringRes.disclaimer_error_message_samsung_sso), "need_agree_to_disclaimer")
                    }
                }
                Activity.RESULT_CANCELED -> resultListener.onSignInCancelled(SignInMethod.samsung)
                else -> {
                    // Here a localized message is passed in the action slot, with
                    // not_logged_in_to_samsung_account as the error code.
                    resultListener.onSignInError("samsung", activity.getString(StringRes.login_error_message_samsung_sso), "not_logged_in_to_samsung_account")
                }
            }
            // Claims the result whichever listener call was made.
            true
        }
        accountRequestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A null intent yields a null token, which is reported as empty_token.
                    data?.getStringExtra("access_token").let { token ->
                        if (token != null) {
                            val serverHost: String? = data?.getStringExtra("api_server_url").let {
                                if (it == null || it.startsWith("http")) {
                                    it
                                } else {
                                    "https://$it"
                                }
                            }
                            resultListener.onSignInSuccess("samsung", token, null, serverHost)
                        } else {
                            resultListener.onSignInError("samsung", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    }
                }
                // Other result codes for the token step report an error.
                Activity.RESULT_CANCELED -> resultListener.onSignInCancelled(SignInMethod.samsung)
                else -> resultListener.onSignInError("samsung", activity.getString(StringRes.login_error_message_samsung_sso), "not_logged_in_to_samsung_account")
            }
            true
        }
        else -> false
    }

    companion object {
        /**
         * Needs both the enableSamsungSso setting and the Samsung account package; the setting is
         * checked first, so the package lookup is skipped when it is off.
         */
        fun isAvailable(context: Context) = ConfigManager.getSettings().enableSamsungSso && ViewUtils.isPackageInstalled(context, "com.osp.app.signin")
    }
}
