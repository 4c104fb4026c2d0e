/*
 * Turns a LifecycleOwner's lifecycle callbacks into an RxJava stream of LifecycleEvent values,
 * with one observer registered per subscription.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable

/** A step of a screen's lifecycle. */
enum class LifecycleEvent {
    CREATE, START, RESUME, PAUSE, STOP, DESTROY
}

/** The lifecycle steps of this screen from now on; the stream ends after [LifecycleEvent.DESTROY]. */
fun LifecycleOwner.lifecycleEvents(): Observable<LifecycleEvent> = Observable.create { emitter ->
    val observer = LifecycleEventObserver { _, event ->
        val step = when (event) {
            Lifecycle.Event.ON_CREATE -> LifecycleEvent.CREATE
            Lifecycle.Event.ON_START -> LifecycleEvent.START
            Lifecycle.Event.ON_RESUME -> LifecycleEvent.RESUME
            Lifecycle.Event.ON_PAUSE -> LifecycleEvent.PAUSE
            Lifecycle.Event.ON_STOP -> LifecycleEvent.STOP
            Lifecycle.Event.ON_DESTROY -> LifecycleEvent.DESTROY
            else -> null
        }
        // ON_ANY maps to null and emits nothing; DESTROY is emitted before the stream completes.
        if (step != null) emitter.onNext(step)
        if (step == LifecycleEvent.DESTROY) emitter.onComplete()
    }
    lifecycle.addObserver(observer)
    // Disposing the subscription, or completing after DESTROY, removes the observer from the
    // lifecycle.
    emitter.setCancellable { lifecycle.removeObserver(observer) }
}
