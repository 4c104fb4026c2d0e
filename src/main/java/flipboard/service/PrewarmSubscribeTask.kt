/*
 * On an AsyncTask background thread, subscribes an empty Observable through subscribeOnComputation
 * and returns the resulting Disposable.
 */
package flipboard.service

import android.os.AsyncTask
import app.common.subscribeOnComputation
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

internal class PrewarmSubscribeTask : AsyncTask<Any, Any, Disposable>() {
    override fun doInBackground(vararg obj: Any): Disposable {
        return Observable.empty<Any>()
                .subscribeOnComputation()
                .subscribe()
    }
}
