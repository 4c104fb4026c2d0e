package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The flips of every flip view: when one starts, is sure to complete, ends, and when no flip runs.
 */
object FlipEventBus {
    enum class FlipState {
        FLIP_STARTED, FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE
    }

    /** A flip of flipView; page is the page flipped to, when known. */
    class FlipEvent(@JvmField val flipView: Any?, @JvmField val state: FlipState, @JvmField val page: FlipPage?)

    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    @JvmStatic
    fun getInstance(): Observable<FlipEvent> = subject

    @JvmStatic
    fun events(): Observable<FlipEvent> = subject

    @JvmStatic
    fun post(event: FlipEvent) = subject.onNext(event)
}
