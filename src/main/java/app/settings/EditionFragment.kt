/*
 * Builds a single-choice list of content editions, with a "use system default" entry placed first,
 * and applies the chosen edition to the content guide. onCreatePreferences creates one radio row
 * per edition and records the checked row in selectedPreference and its edition in
 * selectedEdition. onEditionSelected uses both fields to uncheck the old row, move the
 * currentEdition flag, push language, locale and edition to ContentGuideManager, then refetch the
 * guide and sync the user. selectedEdition is lateinit, so a click handler must not run before
 * onCreatePreferences.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import app.resources.R.string as StringRes
import observers.ObserverAdapter

class EditionFragment : PreferenceFragmentCompat() {

    /**
     * Row currently checked; onEditionSelected casts it to CheckBoxPreference when unchecking it,
     * so it must hold such a row or null.
     */
    private var selectedPreference: Preference? = null
    private lateinit var selectedEdition: ConfigEdition
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        val context = requireContext()
        // The default entry uses the same string for both language and locale.
        val useSystemDefault = ConfigEdition().apply {
            displayName = context.getString(StringRes.use_system_default)
            language = "use_system_default"
            locale = language
        }
        val editions = ContentGuideManager.getEditions().toMutableList().apply { add(0, useSystemDefault) }
        // Picks the first edition flagged as current; when none is flagged, the default entry
        // counts as selected.
        selectedEdition = editions.firstOrNull { it.currentEdition } ?: useSystemDefault
        for (edition in editions) {
            val pref = RadioButtonPreference(context).apply {
                title = edition.displayName
                isChecked = edition == selectedEdition
                isIconSpaceReserved = false
                if (isChecked) {
                    selectedPreference = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onEditionSelected(this, edition, preference)
                }
            }
            preferenceScreen.addPreference(pref)
        }
        scrollToPreference(selectedPreference)
        setPreferenceScreen(preferenceScreen)
    }

    private fun onEditionSelected(
        pref: RadioButtonPreference,
        edition: ConfigEdition,
        preference: Preference
    ): Boolean {
        // Tapping the row that is already selected does nothing more, so repeated taps don't
        // refetch the guide or resync the user.
        if (selectedPreference != pref) {
            (selectedPreference as CheckBoxPreference?)?.isChecked = false
            selectedPreference = pref
            // The flag is cleared on the old edition before the new one is set, so the two
            // editions don't both report currentEdition.
            selectedEdition.currentEdition = false
            selectedEdition = edition
            selectedEdition.currentEdition = true
            ContentGuideManager.setLanguage(selectedEdition.language)
            ContentGuideManager.setLocale(selectedEdition.locale)
            ContentGuideManager.setCurrentEdition(selectedEdition)

            // Subscribing starts the fetch; its result is not consumed in this class.
            ContentGuideManager.fetchGuide().subscribe(ObserverAdapter())
            FlipboardManager.instance.user.syncDown()
        }
        // Returning true marks the click as handled.
        return true
    }
}
