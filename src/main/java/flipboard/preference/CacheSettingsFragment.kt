/*
 * Builds a preference screen for choosing the cache location and size and for clearing the cache.
 * Companion readers turn the stored strings back into enum values. The two list preferences write
 * to the same keys those readers query: the location code and the size's displayName. Clearing
 * waits for a confirmation dialog before BitmapUtil.clearCache runs.
 */
package flipboard.preference

import actions.setTitleFromRes
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.util.BitmapUtil
import app.resources.R.string as StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Settings screen for the cache location and size, with an option to clear the cache.
 */
class CacheSettingsFragment: PreferenceFragmentCompat()  {

    companion object {
        fun getCacheLocation(): CacheLocation {
            // When nothing is stored, the default is the external location code.
            val location = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_CACHE_LOCATION, CacheLocation.EXTERNAL_STORAGE.location)
            // An unknown stored code falls back to EXTERNAL_STORAGE instead of failing; for
            // example, a stored "sdcard" reads as EXTERNAL_STORAGE.
            return CacheLocation.values().firstOrNull { it.location == location } ?: CacheLocation.EXTERNAL_STORAGE
        }

        fun selectedCacheSize() = getCacheSize()

        fun getCacheSize(): CacheSize {
            // Sizes are stored by displayName, so a stored "64MB" maps to MB_64.
            val storedSize = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_CACHE_SIZE, CacheSize.MB_128.displayName)
            // Any stored text that matches no displayName reads as MB_128, the same value the list
            // preference uses as its default.
            return CacheSize.values().firstOrNull { it.displayName == storedSize } ?: CacheSize.MB_128

        }

        /**
         * Joins the localized location label and the size text with a comma; for MB_64 the summary
         * ends in ", 64MB".
         */
        fun getCacheSummary() : String {
            // Resolves strings through the app context, so the summary can be built without this
            // fragment being attached.
            return FlipboardManager.instance.appContext.run {
                val cacheLocation = getString(getCacheLocation().displayNameResId)
                val cacheSize = getCacheSize().displayName
                "$cacheLocation, $cacheSize"
            }
        }

        /**
         * The size key is private, so other code reads the size only through getCacheSize, while
         * the location key is public.
         */
        private const val PREF_CACHE_SIZE = "cache_size"
        const val PREF_CACHE_LOCATION = "cache_location"
    }

    /**
     * location is the value persisted in preferences; displayNameResId is only the label shown to
     * the user.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.external_storage),
        INTERNAL_STORAGE("internal", StringRes.internal_storage)
    }

    /**
     * displayName is both the shown label and the persisted value, so renaming one changes what
     * stored settings match.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the screen and its preferences are created, so their values persist under
        // this preferences name.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val pref = preferenceManager.createPreferenceScreen(requireContext())

        val locationPreference = ListPreference(requireContext()).apply {
            setKey(CacheSettingsFragment.PREF_CACHE_LOCATION)
            setTitle(StringRes.cache_location)
            setDialogTitle(StringRes.cache_location)
            // Entries and entry values are built from the same enum order, so the label at index i
            // pairs with the code at index i.
            setEntries(CacheSettingsFragment.CacheLocation.values().map { getString(it.displayNameResId) as CharSequence }.toTypedArray())
            setEntryValues(CacheSettingsFragment.CacheLocation.values().map { it.location }.toTypedArray())
            // The summary shows the label of the currently selected entry.
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            // Matches the fallback used by getCacheLocation, so the screen and the reader agree
            // when nothing is stored.
            setDefaultValue(CacheSettingsFragment.CacheLocation.EXTERNAL_STORAGE.location)
            setIconSpaceReserved(false)
        }
        pref.addPreference(locationPreference)

        val sizePreference = ListPreference(requireContext()).apply {
            setKey(CacheSettingsFragment.PREF_CACHE_SIZE)
            setTitle(StringRes.cache_size)
            setDialogTitle(StringRes.cache_size)
            val sizes = CacheSettingsFragment.CacheSize.values().map { it.displayName }.toTypedArray()
            setEntries(sizes)
            // The same array serves as both labels and stored values, which is what getCacheSize
            // compares against.
            setEntryValues(sizes)
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheSettingsFragment.CacheSize.MB_128.displayName)
            setIconSpaceReserved(false)
        }
        pref.addPreference(sizePreference)

        val clearCachePreference = Preference(requireContext()).apply {
            setTitle(StringRes.clear_cache)
            setOnPreferenceClickListener {
                showClearCacheDialog(this, it)
                // Returning true marks the click as handled.
                true
            }
            setIconSpaceReserved(false)
        }
        pref.addPreference(clearCachePreference)
        preferenceScreen = pref
    }

    /**
     * The dialog does not block; this returns true right away, before the user answers.
     */
    private fun showClearCacheDialog(target: Preference, pref: Preference): Boolean {
        MaterialAlertDialogBuilder(target.context).apply {
            setTitleFromRes(StringRes.clear_cache)
            setMessage(StringRes.clear_cache_message)
            // The cache is cleared only from the positive button; the negative button just
            // dismisses the dialog.
            setPositiveButton(StringRes.confirm) { di: DialogInterface, i: Int ->
                clearCache(target, di, i)
            }
            setNegativeButton(StringRes.cancel, null)
            show()
        }
        return true
    }

    private fun clearCache(target: Preference, di: DialogInterface, i: Int) {
        // The dialog arguments are not used; this clears the bitmap cache and confirms with a
        // short toast.
        BitmapUtil.clearCache()
        Toast.makeText(target.context, StringRes.cache_cleared, Toast.LENGTH_SHORT).show()
    }

}
