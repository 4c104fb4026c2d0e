package reporting

import actions.CrashLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Notes for crash reports: values are recorded, then [report] writes them to the crash log, which
 * goes with the next crash report; [reportError] reports a caught error.
 */
object ErrorReporter {
    private val recorded = mutableListOf<String>()

    @Synchronized
    fun record(value: Any?) {
        recorded.add(value.toString())
    }

    @Synchronized
    fun report() {
        if (recorded.isNotEmpty()) {
            FirebaseCrashlytics.getInstance().log(recorded.joinToString("\n"))
            recorded.clear()
        }
    }

    fun reportError(throwable: Throwable) = CrashLogger.logException(throwable)
}
