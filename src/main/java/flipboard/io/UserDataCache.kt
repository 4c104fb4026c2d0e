/*
 * Lazily creates one FileCacheStore in a "user-data-cache" folder under the app's files directory
 * and returns that same store to every caller.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import java.io.File

/**
 * The directory is created and the store is built on first access; Kotlin's default lazy mode
 * synchronizes that first initialization.
 */
private val userDataCacheHolder = lazy {
    val userDataCacheDir =
        File(
            FlipboardManager.instance.appContext.filesDir,
            "user-data-cache"
        )
            .apply { mkdir() }
    FileCacheStore(userDataCacheDir)
}

fun getUserDataCache() = userDataCacheValue()

private fun userDataCacheValue() = userDataCacheHolder.value
