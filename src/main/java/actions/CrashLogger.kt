package actions

import android.util.Log

/**
 * Records non-fatal errors in the log. extraInfo is stored as a custom key and stays attached to
 * later reports until set again.
 */
object CrashLogger {
    private const val TAG = "CrashLogger"

    @Volatile
    private var extraInfoKey: String? = null

    @JvmStatic
    @JvmOverloads
    fun logException(throwable: Throwable, extraInfo: String? = null) {
        if (extraInfo != null) {
            extraInfoKey = extraInfo
        }
        Log.e(TAG, "extraInfo=$extraInfoKey", throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)

    @JvmStatic
    fun logNonFatal(throwable: Throwable) = logException(throwable)

    @JvmStatic
    @JvmOverloads
    fun logToServer(throwable: Throwable, tag: String? = null) = logException(throwable, tag)
}

fun logException(throwable: Throwable, extraInfo: String? = null) = CrashLogger.logException(throwable, extraInfo)

fun logToServer(throwable: Throwable, tag: String?) = CrashLogger.logToServer(throwable, tag)
