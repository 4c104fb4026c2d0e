/*
 * Contract for each sign-in provider: start a flow, then claim matching activity results.
 */
package app.signin

import android.app.Activity
import android.content.Intent

interface SignInProvider {
    fun start(activity: Activity)
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
