package toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
import app.rx.EventBus

/**
 * Tracks whether the app is in the foreground: the app is foreground while at least one of its
 * screens (FlipboardActivity) is started. An event is emitted when the first activity starts (Foreground) and when
 * the last one stops (Background), carrying that activity.
 */
object AppStateHelper : Application.ActivityLifecycleCallbacks {
    private val bus = EventBus<Event>()
    private val createdActivities = LinkedHashSet<Activity>()
    private var startedCount = 0

    sealed class Event(private val activity: Activity?) {
        fun getActivity(): Activity? = activity

        class Foreground(activity: Activity?) : Event(activity)

        class Background(activity: Activity?) : Event(activity)
    }

    @JvmStatic
    fun events(): Observable<Event> = bus.events()

    @JvmStatic
    @Synchronized
    fun isForeground(): Boolean = startedCount > 0

    @Synchronized
    fun onActivityCreated(activity: Activity) {
        createdActivities.add(activity)
    }

    @Synchronized
    override fun onActivityDestroyed(activity: Activity) {
        createdActivities.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityCreated(activity)

    override fun onActivityStarted(activity: Activity) {
        if (activity !is FlipboardActivity) return
        val enteredForeground = synchronized(this) { ++startedCount == 1 }
        if (enteredForeground) {
            bus.emit(Event.Foreground(activity))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity !is FlipboardActivity) return
        val enteredBackground = synchronized(this) {
            if (startedCount > 0) startedCount--
            startedCount == 0
        }
        if (enteredBackground) {
            bus.emit(Event.Background(activity))
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
