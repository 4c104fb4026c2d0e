package app.common

import kotlin.properties.ReadWriteProperty

/**
 * Interface for a property that can be get or set given
 * a `SharedPreferences` and a key.
 */
interface PreferenceProperty<T> : ReadWriteProperty<Any?, T>
