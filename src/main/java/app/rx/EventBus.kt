package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * An event bus: each value emitted goes to everyone subscribed at that moment, from any thread.
 */
class EventBus<T : Any> {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun emit(value: T) = subject.onNext(value)

    fun post(value: T) = emit(value)

    fun record(value: T) = emit(value)

    fun onNext(value: T) = emit(value)

    fun add(value: T) = emit(value)

    fun events(): Observable<T> = subject.hide()

    fun asObservable(): Observable<T> = events()

    fun on(): Observable<T> = events()

    /** Only the events of type [E]. */
    inline fun <reified E : T> observe(): Observable<E> = events().ofType(E::class.java)
}
