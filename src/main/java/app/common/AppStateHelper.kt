package app.common

import flipboard.service.User2
import io.reactivex.rxjava3.core.Observable

/** App-wide navigation events: a [NavEvent.LoggedOutEvent] each time the current user becomes a local-only (logged-out) one. */
object AppStateHelper {
    val events: Observable<NavEvent>
        get() = User2.changes.events().filter { it.user.isLocalOnly }.map<NavEvent> { NavEvent.LoggedOutEvent }

    sealed class NavEvent {
        object LoggedOutEvent : NavEvent()
    }
}
