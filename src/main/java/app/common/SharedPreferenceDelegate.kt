package app.common

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A delegate for delegating the set/get of an entry in a `SharedPreferences`
 * in getter/setter lamdas for a property delegate.  If not specified, the key defaults to the
 * name of the property to which this delegate is attached.
 */
internal class SharedPreferenceDelegate<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String?,
    private val defaultValue: T,
    private val get: (SharedPreferences, String, T) -> T,
    private val set: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
) : PreferenceProperty<T> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): T {
    // The stored value is read on each access; nothing is cached in the delegate.
    return get(sharedPreferences, key ?: property.name, defaultValue)
  }

  /**
   * apply() writes asynchronously, though later reads through the same SharedPreferences see the
   * new value at once.
   */
  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    set(sharedPreferences.edit(), key ?: property.name, value).apply()
  }
}
