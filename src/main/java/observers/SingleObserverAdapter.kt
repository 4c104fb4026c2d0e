package observers

import io.reactivex.rxjava3.observers.DisposableSingleObserver

/**
 * The ObserverAdapter of a Single: it does nothing by default, so a Single can be run for its side
 * effects, or only the callbacks needed overridden.
 */
open class SingleObserverAdapter<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(value: T) {}

    override fun onError(e: Throwable) {}
}
