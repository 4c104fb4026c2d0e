/*
 * Wraps a daemon Timer named shared-timer so that scheduling calls which throw
 * IllegalStateException, as a cancelled timer or an already-used task does, are logged and
 * swallowed instead of crashing. The count is never reset, so the tenth failure over the timer's
 * lifetime is rethrown.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog
import java.util.Timer
import java.util.TimerTask

/**
 * Timer that ignores a limited number of scheduling failures.
 */
class SafeTimer : Timer("shared-timer", true) {
    /**
     * Counts every caught scheduling failure since construction.
     */
    var failureCount = 0
        private set
    private val maxFailures = 10

    private fun handleTimerException(e: IllegalStateException?) {
        failureCount++

        // Once too many failures have been ignored, let the exception through.
        if (failureCount >= maxFailures) {
            throw e!!
        }
        val log = FlipLog.mainLogger
        if (log.loggingEnabled) {
            val tag = FlipLog.registry.defaultTag
            if (e == null) {
                Log.w(tag, "ignoring timer exception " + failureCount)
            } else {
                Log.w(tag, "ignoring timer exception " + failureCount, e)
            }
        }
    }

    override fun cancel() {
        super.cancel()
    }

    /**
     * Only this overload and the periodic one below are guarded.
     */
    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleTimerException(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (e: IllegalStateException) {
            handleTimerException(e)
        }
    }
}
