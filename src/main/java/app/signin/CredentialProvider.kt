package app.signin

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.common.api.ResolvableApiException

/**
 * Reads and saves the user's sign-in credentials in the device's credential store: a request may
 * need the user to pick a saved account, and a save may need the user's consent, both shown as
 * activities whose results come back through [handleCredentialResult].
 */
open class CredentialProvider(activity: FragmentActivity) {

    /** Gets the saved credential that was picked, or nulls when there is none. */
    fun interface ResultListener {
        fun onCredentialResult(email: String?, password: String?)
    }

    private val client by lazy { Credentials.getClient(activity) }
    private var requestCodes = setOf<Int>()
    private var resultListener: ResultListener? = null
    private var saveRequestCode = -1
    private var onSaveComplete: (() -> Unit)? = null

    /**
     * Asks for a saved password credential; when several are saved the user picks one under
     * [requestCode], and when none is saved the user may pick an email address under [hintRequestCode].
     */
    fun requestCredentials(activity: Activity, requestCode: Int, hintRequestCode: Int, listener: ResultListener) {
        requestCodes = setOf(requestCode, hintRequestCode)
        resultListener = listener
        val request = CredentialRequest.Builder().setPasswordLoginSupported(true).build()
        client.request(request).addOnCompleteListener { task ->
            val exception = task.exception
            when {
                task.isSuccessful -> task.result?.credential.let { listener.onCredentialResult(it?.id, it?.password) }
                exception is ResolvableApiException -> exception.startResolutionForResult(activity, requestCode)
                else -> showEmailHints(activity, hintRequestCode, listener)
            }
        }
    }

    private fun showEmailHints(activity: Activity, hintRequestCode: Int, listener: ResultListener) {
        val hints = client.getHintPickerIntent(HintRequest.Builder().setEmailAddressIdentifierSupported(true).build())
        try {
            activity.startIntentSenderForResult(hints.intentSender, hintRequestCode, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            listener.onCredentialResult(null, null)
        }
    }

    /** Saves the email of an account signed in through Google, so it is offered next time. */
    fun saveCredential(email: String) {
        client.save(Credential.Builder(email).setAccountType(IdentityProviders.GOOGLE).build())
    }

    /** Saves an email and password; [onComplete] runs once saved, refused or failed. */
    fun saveCredentials(activity: Activity, email: String, password: String, requestCode: Int, onComplete: () -> Unit) {
        client.save(Credential.Builder(email).setPassword(password).build()).addOnCompleteListener { task ->
            val exception = task.exception
            if (!task.isSuccessful && exception is ResolvableApiException) {
                saveRequestCode = requestCode
                onSaveComplete = onComplete
                exception.startResolutionForResult(activity, requestCode)
            } else {
                onComplete()
            }
        }
    }

    /** Returns true when the result is one of a pending credential request or save. */
    fun handleCredentialResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode in requestCodes && resultListener != null) {
            val credential = if (resultCode == Activity.RESULT_OK) data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY) else null
            resultListener?.onCredentialResult(credential?.id, credential?.password)
            resultListener = null
            return true
        }
        if (requestCode == saveRequestCode && onSaveComplete != null) {
            onSaveComplete?.invoke()
            onSaveComplete = null
            return true
        }
        return false
    }
}
