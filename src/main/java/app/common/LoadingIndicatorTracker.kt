/*
 * Counts outstanding loading requests and publishes a ShowEvent on the EventBus when the count
 * leaves zero and a HideEvent when it returns to zero. Subscribers read these events through
 * events. Each acquire or acquireWithoutActivity should be matched by one release or one
 * scheduleHideIfIdle, so that the count can return to zero.
 */
package app.common

import android.app.Activity
import app.rx.EventBus
import io.reactivex.rxjava3.core.Observable

object LoadingIndicatorTracker {
  private val eventSubject: EventBus<LoadingEvent> = EventBus()
  private var activeCount = 0

  private fun hideIfIdle() {
    if (--activeCount == 0) {
      emitHideEvent(null)
    }
  }

  private fun emitHideEvent(activity: Activity?) {
    eventSubject.add(LoadingEvent.HideEvent(activity))
  }

  private fun emitShowEvent(activity: Activity?) {
    eventSubject.add(LoadingEvent.ShowEvent(activity))
  }

  val isShowing: Boolean
    get() = activeCount != 0

  @JvmName("isShowingOf")
  fun isShowing() = isShowing

  val events: Observable<LoadingEvent>
    get() = eventSubject.observe()

  @JvmName("eventsOf")
  fun getEvents() = events

  /**
   * Returns true only for the call that moves the count from zero, which is also the call that
   * emits the ShowEvent.
   */
  fun acquire(activity: Activity): Boolean {
    val wasIdle = activeCount == 0
    if (wasIdle) {
      emitShowEvent(activity)
    }
    activeCount++
    return wasIdle
  }

  @Synchronized
  fun release(activity: Activity): Boolean {
    // Reaching zero emits the HideEvent carrying the releasing activity and returns true.
    if (--activeCount == 0) {
      emitHideEvent(activity)
      return true
    }
    return false
  }

  fun scheduleHideIfIdle() {
    // Defers the decrement through ViewUtils.runDelayed. A new acquire in the meantime keeps the
    // count above zero, so no hide event is emitted.
    ViewUtils.runDelayed(300.toLong(), Runnable(::hideIfIdle))
  }

  fun acquireWithoutActivity() {
    if (activeCount == 0) {
      emitShowEvent(null)
    }
    activeCount++
  }

  sealed class LoadingEvent(val activity: Activity?) {

    class ShowEvent(activity: Activity?) : LoadingEvent(activity)

    class HideEvent(activity: Activity?) : LoadingEvent(activity)
  }
}
