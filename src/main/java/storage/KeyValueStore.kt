package storage

import flipboard.service.FlipboardManager

/**
 * The app's small key/value store, kept in its own preferences file and opened on first use.
 */
class KeyValueStore {
    val prefs by lazy {
        FlipboardManager.requireInstance().appContext.getSharedPreferences("key_value_store", android.content.Context.MODE_PRIVATE)
    }
}
