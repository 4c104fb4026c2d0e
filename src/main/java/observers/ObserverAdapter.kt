package observers

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer that does nothing by default: subscribe with it to run a stream for its side
 * effects, or override only the callbacks needed. It is also the Disposable of its subscription.
 */
open class ObserverAdapter<T : Any> : DisposableObserver<T>() {
    override fun onNext(value: T) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
