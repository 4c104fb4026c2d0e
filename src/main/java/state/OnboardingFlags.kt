package state

import flipboard.service.FlipboardManager

/**
 * Steps of the first-launch flow that the user has been through, kept in the app's preferences.
 */
object OnboardingFlags {

    /** Records that the user picked the topics of the first-launch topic picker. */
    @JvmStatic
    fun setTopicsChosen(chosen: Boolean) {
        FlipboardManager.instance.prefs.edit().putBoolean("pref_key_topics_chosen", chosen).apply()
    }
}
