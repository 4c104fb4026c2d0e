/*
 * Presenter for a GenericActivity that validates two password fields as the user types, enables
 * submit only when both fields are filled and error-free, and sends the change through the Flap
 * API. Each field's own watcher sets its TextInputLayout error first. A shared watcher, added
 * afterwards, then reads those errors to decide the button state. Submit runs the request on an IO
 * thread and handles the result on the main thread. On failure it shows an error and restores the
 * button.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.common.ViewUtils
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.color as ColorRes2
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import app.signin.CredentialHelper
import app.signin.GoogleSignInProvider
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager

/**
 * Screen for changing the account password.
 *
 *   - Update button is disabled until both fields are filled and validate.
 *   - Validation errors are shown in TextInputLayouts.
 *   - When a [CredentialHelper] is available, it is used to record the
 *     new credential on success.
 *   - On success: closes this activity.
 */
class UpdatePasswordController(private val activity: FlipboardActivity) : GenericActivity.Presenter {

    override val sourceName: String = "update_password"
    override val title: String = activity.getString(StringRes.update_password)

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(ResourceIdsK.update_password, null)
    override val view: View
        get() = contentView

    private val existingInputLayout: TextInputLayout = contentView.findViewById(IdRes.update_password_existing_input_layout)
    private val existingPasswordEditText: EditText = contentView.findViewById(IdRes.update_password_existing)
    private val newInputLayout: TextInputLayout = contentView.findViewById(IdRes.update_password_new_input_layout)
    private val newPasswordEditText: EditText = contentView.findViewById(IdRes.update_password_new)
    private val updateButton: IconButton = contentView.findViewById(IdRes.update_password_button)

    // Button colors for the enabled and disabled states.
    private val disabledBgColor = activity.getColorCompat(ColorRes2.button_disabled_background)
    private val enabledBgColor = activity.getColorCompat(ColorRes2.button_enabled_background)
    private val enabledTextColor = activity.getColorCompat(ColorRes2.button_enabled_text)
    private val disabledTextColor = activity.getColorCompat(ColorRes2.button_disabled_text)

    /**
     * Null when Google sign-in is not available; both later uses check for null first.
     */
    private val helper: CredentialHelper? =
        if (GoogleSignInProvider.isAvailable(activity)) CredentialHelper(activity) else null

    init {
        val requiredText = activity.getString(StringRes.field_required)
        // The message is formatted once with the configured minimum, while the length check below
        // rereads the config on every edit.
        val minCharsText = activity.getString(StringRes.password_too_short, ConfigManager.config.passwordMinLength)

        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                // For the existing password only blankness counts as an error; its length is not
                // checked.
                existingInputLayout.error = when {
                    value.isBlank() -> requiredText
                    else -> null
                }
            }
        })

        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                newInputLayout.error = when {
                    value.isBlank() -> requiredText
                    // Blank is tested first, so an empty or whitespace-only field shows the
                    // required message rather than the too-short one. With a minimum of 6, "abc"
                    // gets minCharsText.
                    value.length < ConfigManager.config.passwordMinLength -> minCharsText
                    else -> null
                }
            }
        })

        // Registered after the per-field error watchers, so the errors it reads already reflect
        // the new text. Editing one field leaves the other field's error as it was last set.
        val buttonStateWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val existingFilled = !existingPasswordEditText.text.isBlank()
                val newFilled = !newPasswordEditText.text.isBlank()
                val hasError =
                    existingInputLayout.error != null || newInputLayout.error != null
                setSubmitEnabled(existingFilled && newFilled && !hasError)
            }
        }
        existingPasswordEditText.addTextChangedListener(buttonStateWatcher)
        newPasswordEditText.addTextChangedListener(buttonStateWatcher)

        // Done, or an Enter key event, submits only when neither layout shows an error. Returning
        // false leaves the action to the default keyboard handling.
        val editorAction = TextView.OnEditorActionListener { _, actionId, event ->
            val submitRequested = actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            if (submitRequested && existingInputLayout.error == null && newInputLayout.error == null) {
                submit()
                true
            } else {
                false
            }
        }
        existingPasswordEditText.setOnEditorActionListener(editorAction)
        newPasswordEditText.setOnEditorActionListener(editorAction)

        updateButton.setOnClickListener { submit() }
        // Starts disabled because the watchers run only on edits, not for the initially empty
        // fields.
        setSubmitEnabled(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        helper?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * isEnabled is the flag that submit checks; the colors are set alongside it so the button's
     * look matches that state.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        updateButton.isEnabled = enabled
        if (enabled) {
            updateButton.setTextColor(enabledTextColor)
            updateButton.setBackgroundTintColor(enabledBgColor)
        } else {
            updateButton.setTextColor(disabledTextColor)
            updateButton.setBackgroundTintColor(disabledBgColor)
        }
    }

    private fun submit() {
        // Guards the keyboard path, which bypasses the button: a disabled button (empty or invalid
        // fields) or a loading one (startLoading clears isClickable) blocks the submit.
        if (!updateButton.isEnabled || !updateButton.isClickable) return
        updateButton.startLoading(activity.getString(StringRes.updating_password))

        // Read before the asynchronous call, so the value saved as the credential is the one that
        // was sent.
        val newPassword = newPasswordEditText.text.toString()
        // A stream error only stops the loading state and shows no message, unlike a failed
        // result, which does show one.
        FlipboardManager.instance.flapClient
            .api
            .changePassword(existingPasswordEditText.text.toString(), newPassword)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { result ->
                if (result.success) {
                    ViewUtils.hideKeyboard(activity)
                    // A credential is saved only when there is a "flipboard" account with a
                    // username and a helper exists; otherwise the activity closes at once.
                    val flipboardAccount = FlipboardManager.instance.user.getAccount("flipboard")
                    val username = flipboardAccount?.username
                    if (flipboardAccount != null && username != null && helper != null) {
                        // If the helper reports that the username exists, the username is saved as
                        // the login id; otherwise the account's email is used.
                        helper.checkUserExists(username) { userExists ->
                            val authEmail = if (userExists) {
                                flipboardAccount.username
                            } else {
                                flipboardAccount.userService.email
                            }
                            // The activity finishes only from this callback, after the save step
                            // has run.
                            helper.saveCredential(activity, authEmail, newPassword, 129) {
                                activity.finish()
                            }
                        }
                    } else {
                        activity.finish()
                    }
                } else {
                    // Lost connectivity takes precedence over the server's message, and a null or
                    // blank message falls back to a generic failure text.
                    var msg = result.errormessage
                    if (!FlipboardManager.instance.networkMonitor.isConnected()) {
                        msg = activity.getString(StringRes.network_unavailable)
                    } else if (msg.isNullOrBlank()) {
                        msg = activity.getString(StringRes.update_password_failed)
                    }
                    activity.sharePanel.showError(msg)
                    // Stopping the loading state makes the button clickable again, so the user can
                    // retry.
                    updateButton.stopLoading()
                }
            }
            .doOnError { _ ->
                updateButton.stopLoading()
            }
            .subscribe(ObserverAdapter())
    }
}
