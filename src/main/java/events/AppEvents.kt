package events

import zj.AdHistory

/**
 * App-wide events (such as a logout) that screens and services listen for.
 */
object AppEvents {
    @JvmStatic
    val bus = AdHistory<Any>()
}
