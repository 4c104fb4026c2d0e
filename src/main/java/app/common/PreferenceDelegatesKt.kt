/*
 * Builds property delegates backed by SharedPreferences, pairing a typed getter with the matching
 * Editor putter. A null key makes the delegate use the property's name.
 */
package app.common

import android.content.SharedPreferences

/**
 * The default of -1 is returned whenever the key has no stored value.
 */
fun SharedPreferences.longPreference(key: String? = null, defaultValue: Long = -1L): PreferenceProperty<Long> {
  return SharedPreferenceDelegate(this, key, defaultValue, SharedPreferences::getLong, SharedPreferences.Editor::putLong)
}

fun SharedPreferences.stringPreference(key: String? = null, defaultValue: String? = null): PreferenceProperty<String?> {
  return SharedPreferenceDelegate(this, key, defaultValue, SharedPreferences::getString, SharedPreferences.Editor::putString)
}

fun SharedPreferences.booleanPreference(key: String? = null, defaultValue: Boolean = false): PreferenceProperty<Boolean> {
  return SharedPreferenceDelegate(this, key, defaultValue, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)
}
