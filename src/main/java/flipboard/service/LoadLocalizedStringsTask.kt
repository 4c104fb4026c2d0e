/*
 * Loads the dynamic strings for the current locale and hands them to the manager. Unless a reload
 * is forced, it first tries a per-locale file beside the remote cached file. Otherwise it parses
 * the full all-language JSON in bytes, picks the best-matching language map and writes that map
 * back to the per-locale file on a background thread. Any exception ends the load, is logged, and
 * leaves the manager's strings unchanged.
 */
package flipboard.service

import android.util.Log
import actions.CrashLogger
import analytics.LocaleManager
import androidx.collection.ArrayMap
import app.common.FileUtil
import flipboard.json.JsonUtils
import flipboard.util.FlipLog
import java.io.File
import java.io.FileInputStream
import java.util.Locale

internal class LoadLocalizedStringsTask(
        private val manager: FlipboardManager,
        private val cacheKey: String,
        private val forceReload: Boolean,
        private val bytes: ByteArray
) : () -> Unit {

    override fun invoke() {
        try {
            val startLoading = System.currentTimeMillis()
            val currentLocale = LocaleManager.getCurrentLocale()
            val language = Locale.getDefault().language
            // Throws if the cache key has no entry; the outer catch then logs it and no strings
            // are set.
            val cachedFile = manager.remoteCaches[cacheKey]!! as CachedFile
            // The locale is appended with no separator, so a cached path /a/strings with locale de
            // gives /a/stringsde.
            val localePath = cachedFile.file.absolutePath + currentLocale
            val file = File(localePath)
            var dynamicStrings: Map<String, Any>?
            val type = MapTypeToken().type
            dynamicStrings = null
            if (!forceReload && file.exists()) {
                val log = manager.logger
                if (log.loggingEnabled) {
                    Log.i(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "Only loading the relevant language")
                }
                try {
                    val fis = FileInputStream(file)
                    dynamicStrings = JsonUtils.readFromStreamType(fis, type)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    CrashLogger.logException(e)
                    file.delete()
                    dynamicStrings = null
                }

            }
            // Also reached when the per-locale file parsed to null.
            if (dynamicStrings == null) {
                val log = manager.logger
                if (log.loggingEnabled) {
                    Log.i(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "Have to load all languages this time")
                }
                val dynamicStringsJson = bytes
                dynamicStrings = JsonUtils.fromBytesType(dynamicStringsJson, type) as Map<String, Any>?
                if (dynamicStrings != null) {
                    // Lookup goes to the exact current locale, then the default locale's language
                    // code, then en, and finally an empty map. For example, with no key for the
                    // current locale, a fr key and a French default locale, the fr map is used.
                    if (dynamicStrings.containsKey(currentLocale)) {
                        dynamicStrings = FileUtil.getMap(dynamicStrings, currentLocale)
                    } else if (dynamicStrings.containsKey(language)) {
                        dynamicStrings = FileUtil.getMap(dynamicStrings, language)
                    } else if (dynamicStrings.containsKey("en")) {
                        dynamicStrings = FileUtil.getMap(dynamicStrings, "en")
                    } else {
                        if (FlipLog.mainLogger.loggingEnabled) {
                            Log.w(FlipLog.registry.defaultTag, "unable to find dynamic strings for " + language + ": keys=" + dynamicStrings.keys)
                        }
                        dynamicStrings = ArrayMap()
                    }
                    /* don't block with this */
                    dynamicStrings?.let { WriteDynamicStringsThread(it, file).start() }
                }
            }
            // May pass null when the full JSON itself parsed to null.
            manager.setDynamicStrings(dynamicStrings)
            val log = manager.logger
            if (log.loggingEnabled) {
                Log.d(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "Loading strings took " + (System.currentTimeMillis() - startLoading) + " ms")
            }
        } catch (e: Exception) {
            val log = manager.logger
            if (log.loggingEnabled) {
                Log.w(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "failed to parse dynamicStrings.json", e)
            }
            CrashLogger.logException(e)
        }
    }

}
