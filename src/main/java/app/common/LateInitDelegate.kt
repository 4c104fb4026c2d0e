package app.common

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that computes its value with [initializer] on the first read,
 * unless a value was set before.
 */
class LateInitDelegate<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
  private var initialized: Boolean = false
  lateinit var value: T

  @Synchronized
  override fun getValue(thisRef: Any, property: KProperty<*>): T {
    // initialized is tracked separately because reading an unset lateinit value would throw.
    if (!initialized) {
      // The initializer runs at most once, and never if a value was set first; both methods share
      // the delegate's lock.
      setValue(thisRef, property, initializer())
    }
    return value
  }

  @Synchronized
  override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
    this.value = value
    initialized = true
  }
}
