package flipboard.service

import android.os.AsyncTask
import app.common.subscribeOnComputation
import jk.m_2
import kk.c_2

/**
 * Runs a subscription on the computation scheduler from a background thread; the result of q0 is
 * returned as the task result.
 */
internal class PrewarmSubscribeTask : AsyncTask<Any, Any, c_2>() {
    override fun doInBackground(vararg obj: Any): c_2 {
        return m_2.H<Any>()
                .subscribeOnComputation()
                .q0()
    }
}
