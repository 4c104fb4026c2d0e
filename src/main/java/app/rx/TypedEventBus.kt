package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * An event bus whose events each carry a type of [E], so subscribers can tell the kinds apart.
 */
class TypedEventBus<T : TypedEventBus.Event<E>, E> {
    /** The base of every event on such a bus: [type] says which kind it is. */
    open class Event<E>(@JvmField val type: E)

    private val subject = PublishSubject.create<T>().toSerialized()

    fun emit(event: T) = subject.onNext(event)

    fun asObservable(): Observable<T> = subject.hide()
}
