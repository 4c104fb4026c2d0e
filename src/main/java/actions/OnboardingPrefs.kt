/*
 * Keeps the onboarding state as an int in FlipboardManager's prefs under one key, read with
 * default 1 and written with apply(); the object exposes both calls as JVM statics.
 */
package actions

import flipboard.service.FlipboardManager

fun getOnboardingState(): Int {
    val state = getIntPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
    // A stored -3 is rewritten to 1 and 1 is returned; 0 and above pass through unchanged.
    return if (state <= -1) {
        putIntPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
        1
    } else {
        state
    }
}

private fun getIntPref(key: String, default: Int): Int =
    FlipboardManager.instance.prefs.getInt(key, default)

fun setOnboardingState(state: Int) {
    putIntPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", state)
}

private fun putIntPref(key: String, value: Int) {
    FlipboardManager.instance.prefs.edit().putInt(key, value).apply()
}

/** The same onboarding state, for callers that name the holder. */
object OnboardingPrefs {
    @JvmStatic
    fun getOnboardingState(): Int = actions.getOnboardingState()

    @JvmStatic
    fun setOnboardingState(state: Int) = actions.setOnboardingState(state)
}
