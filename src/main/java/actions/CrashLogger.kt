package actions

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * extraInfo is stored as a custom key and stays attached to later reports until set again.
 */
fun logException(throwable: Throwable, extraInfo: String? = null) {
    with (FirebaseCrashlytics.getInstance()) {
        if (extraInfo != null) {
            setCustomKey("extraInfo", extraInfo)
        }
        recordException(throwable)
    }
}
