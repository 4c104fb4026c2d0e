/*
 * Builds the general settings screen from two categories with margins hidden. The first holds
 * entries that open other screens plus a switch for the user's private profile; the second holds a
 * logout entry behind a confirmation alert. onCreatePreferences creates the screen, lets
 * addGeneralSection and addConfirmationSection fill it, and then installs it.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.resources.R
import actions.setUpperTitle
import alerts.AlertBuilder as AlertDialogBuilder
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.ServiceUpdateDialogs

class GeneralSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        addGeneralSection(prefScreen)
        addConfirmationSection(prefScreen)

        preferenceScreen = prefScreen
    }

    private fun addGeneralSection(rootPreference: PreferenceScreen) {
        // requireContext throws when the fragment has no context, unlike the nullable context
        // property.
        val context = requireContext()

        with(FLPreferenceCategory(context)) {
            hideMargins = true
            isIconSpaceReserved = false
            // The category joins the screen before its entries are added, because a group must be
            // in the hierarchy before it takes children.
            rootPreference.addPreference(this)

            Preference(context).apply {
                setTitle(R.string.general_settings_privacy_and_accounts_title)
                setOnPreferenceClickListener {
                    // This entry and the next call the same start method and differ only in the
                    // int they pass.
                    GenericActivity.start(context, 1)
                    true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }

            Preference(context).apply {
                setTitle(R.string.about_title)
                setOnPreferenceClickListener {
                    GenericActivity.start(context, 0)
                    true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }

            Preference(context).apply {
                val webTitle = R.string.legal_and_policies
                setTitle(webTitle)
                // There is no click listener here, because a preference with an intent starts that
                // intent itself when clicked. The resolved title string is also passed into the
                // intent.
                intent = GenericFragmentActivity.createIntentWithStyle(context, getString(webTitle), 2, "settings", 1)
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }

            SwitchPreferenceCompat(context).apply {
                // The switch starts from the current user's stored privateProfile flag.
                isChecked = FlipboardManager.instance.user.privateProfile
                setTitle(R.string.user_agreement_setting)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // By the time this listener runs the switch has already flipped, so checked
                    // holds the new value.
                    val checked = isChecked
                    // The first two lambdas disable and re-enable the switch. The third sets the
                    // switch back to its value before this click; for example, a switch flipped to
                    // checked true is set back to false.
                    ServiceUpdateDialogs.showPrivacyUpdateDialog(
                        context,
                        checked,
                        { isEnabled = false },
                        { isEnabled = true },
                        { isChecked = !checked }
                    )
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
        }
    }

    private fun addConfirmationSection(rootPreference: PreferenceScreen) {
        val context = requireContext()

        with(FLPreferenceCategory(context)) {
            hideMargins = true
            isIconSpaceReserved = false
            rootPreference.addPreference(this)

            Preference(context).apply {
                setTitle(R.string.logout_dialog_logout)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    with(AlertDialogBuilder(context)) {
                        // The confirmation title is a format string filled in with the app title
                        // string.
                        val title = getString(R.string.confirm_logout, getString(R.string.flipboard_app_title))
                        setUpperTitle(title)
                        setMessage(R.string.reset_session_confirmation)
                        // Only the positive button resets the session, passing the fragment's
                        // activity.
                        setPositiveButton(R.string.logout_dialog_logout) { _, _ ->
                            FlipboardManager.instance.resetSession(activity)
                        }
                        // Cancel has no listener, so it does nothing beyond what the builder does
                        // by default.
                        setNegativeButton(R.string.cancel_button, null)
                        show()
                    }
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
        }
    }
}
