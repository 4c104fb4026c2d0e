package app.signin

import android.app.Activity
import android.content.Intent

/**
 * Keeps the user's Flipboard credential in the device's credential store after a password change.
 * No credential store is reachable in this build: no stored user is found, and a save completes
 * at once without storing anything.
 */
class CredentialHelper(activity: Activity) {
    fun checkUserExists(username: String, callback: (Boolean) -> Unit) = callback(false)

    fun saveCredential(activity: Activity, email: String?, password: String, requestCode: Int, onComplete: () -> Unit) = onComplete()

    /**
     * A save never waits on a result screen here, so results pass through untouched.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
