package app.mainthread

import android.os.Looper
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * This utility is to be used by Observables that can only be called from the main thread.
 * It returns true if the current thread is the main thread.
 * If the current thread is not the main thread, returns false and calls [Observer.onSubscribe] and
 * [Observer.onError].
 *
 * More info about the contract in [Observer]
 *
 * @param observer the observer subscribing to the Observable.
 * @return true if the current thread is the main thread
 */
fun checkOnMainThread(observer: Observer<*>): Boolean {
    // Main-thread detection compares loopers, so a background thread that has its own Looper still
    // fails this check.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        // The observer must receive onSubscribe before onError, so an empty subscription is handed
        // over first.
        observer.onSubscribe(Disposable.empty())
        observer.onError(IllegalStateException("Expected to be called on the main thread but was ${Thread.currentThread().name}"))
        return false
    }
    return true
}
