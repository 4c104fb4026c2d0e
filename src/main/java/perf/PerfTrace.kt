package perf

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/**
 * Performance traces: each one times a named span of work, from here until its stop() is called.
 */
object PerfTrace {
    @JvmStatic
    fun startTrace(name: String): Trace = FirebasePerformance.getInstance().newTrace(name).apply { start() }
}
