package events

import app.rx.EventBus

/**
 * App-wide events (such as a logout) that screens and services listen for.
 */
object AppEvents {
    @JvmStatic
    val bus = EventBus<Any>()
}
