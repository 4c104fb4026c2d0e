package app.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A sender that observers subscribe to: each message it gives out reaches every observer, with the
 * sender and an optional argument.
 */
open class PackageItemWithoutSection<S, M, A> {
    private val observers = CopyOnWriteArrayList<ResultCallback<S, M, A>>()

    fun addObserver(observer: ResultCallback<S, M, A>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: ResultCallback<S, M, A>) {
        observers.remove(observer)
    }

    @Suppress("UNCHECKED_CAST")
    protected fun notifyCallbacks(message: M, arg: A?) {
        for (observer in observers) {
            observer.onResult(this as S, message, arg)
        }
    }
}
