package tools

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Who is using the app: the current user id and the device id, kept for reporting. Crash reports
 * carry the user id.
 */
object UserIdentity {
    @JvmStatic
    var uid: String? = null
        private set

    @JvmStatic
    var udid: String? = null
        private set

    @JvmStatic
    fun setUid(uid: String) {
        this.uid = uid
        FirebaseCrashlytics.getInstance().setUserId(uid)
    }

    @JvmStatic
    fun setUdid(udid: String) {
        this.udid = udid
    }
}
