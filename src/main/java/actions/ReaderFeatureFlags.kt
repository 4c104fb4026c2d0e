/*
 * Reader checks built on remote config. The edu prompt is needed only while enabled in config and
 * reader_view_visited is unset. The reader is enabled for a locale unless the default locale
 * string, e.g. en_US, is blacklisted.
 */
package actions

import flipboard.service.GlobalPrefs
import flipboard.service.ConfigManager
import flipboard.service.getConfigSetting
import java.util.Locale

object ReaderFeatureFlags {
    @JvmStatic
    fun isReaderEduPromptNeeded(): Boolean {
        val readerEduEnabled = ConfigManager.getConfig().readerEduEnabled
        return readerEduEnabled && !GlobalPrefs.getGlobalSharedPrefs().getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    val isReaderEnabledForLocale: Boolean
        get() = getConfigSetting().readerEnabled && !getConfigSetting().readerLocaleBlacklist.contains(Locale.getDefault().toString())
}
