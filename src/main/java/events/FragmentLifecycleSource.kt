package events

import com.trello.rxlifecycle4.android.FragmentEvent
import io.reactivex.rxjava3.core.Observable

/** A fragment that reports its lifecycle events, so streams can end with it. */
interface FragmentLifecycleSource {
    fun lifecycleEvents(): Observable<FragmentEvent>
}
