/*
 * Screen for editing the current user's "flipboard" account: name, username, bio, avatar and
 * private-profile switch. onCreate finishes at once if no such account exists. Otherwise it fills
 * the fields from the account and attaches listeners that rerun updateSaveButtonState, so the
 * action bar button is enabled only while the name, bio and username are valid. Tapping the button
 * calls saveProfile, which shows a progress dialog and calls updateUser. On success it copies the
 * values into the local account and closes; on error it shows a message. Privacy switch changes go
 * through ServiceUpdateDialogs, which disables the switch while an update runs.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.observeOnMainThread
import resources.R
import actions.bindToActivity
import com.google.android.material.textfield.TextInputLayout
import dialogs.ProgressDialog
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindIntegerRes
import flipboard.gui.bindView
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.ServiceUpdateDialogs
import flipboard.util.FlipboardNavigator

class UpdateAccountActivity : BaseActivity() {
    /**
     * Assigned in onCreate only after the account check passes; saveProfile reads avatarUrl from
     * it.
     */
    private lateinit var avatarChooserComponent: AvatarPicker
    private val nameEditText: EditText by bindView(R.id.account_update_name_edit)
    private val usernameEditText: EditText by bindView(R.id.account_update_username_edit)
    private val bioEditText: EditText by bindView(R.id.account_update_bio_edit)
    private val nameTextInput: TextInputLayout by bindView(R.id.account_update_name_input)
    private val usernameTextInput: UsernameTextInput by bindView(R.id.account_update_username_input)
    private val bioTextInput: TextInputLayout by bindView(R.id.account_update_bio_input)
    private val privateToggleContainer: View by bindView(R.id.account_update_private_container)
    private val privateToggleSwitch: CompoundButton by bindView(R.id.account_update_private_toggle)
    private val actionBarButton: TextView by bindView(R.id.action_bar_button)
    /**
     * Both limits come from integer resources and are compared with the raw, untrimmed text
     * length.
     */
    private val maxNameLength by bindIntegerRes(R.integer.max_name_length)
    private val maxBioLength by bindIntegerRes(R.integer.max_bio_length)

    private fun saveProfile() {
        // While isTouchActive() is true the save is skipped, and nothing is shown to the user.
        if (FlipboardManager.instance.isTouchActive()) {
            return
        }

        // Values are trimmed before sending. The validators, by contrast, count untrimmed length.
        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl

        val progressDialog = ProgressDialog(this, R.string.updating_profile_progress)
        // Cancelling only dismisses the dialog; this listener does not touch the update request.
        progressDialog.setOnCancelListener { dismissDialog(it) }
        showDialogSafely(progressDialog)
        FlipboardManager.instance.updateUser(name, avatarUrl, bio, username)
                .observeOnMainThread()
                .doOnComplete {
                    // Writes the sent values into the cached account so it matches the server
                    // update; nothing is written if the account lookup returns null.
                    FlipboardManager.instance.user.getAccount("flipboard")?.apply {
                        this.username = username
                        fullName = name
                        profile.description = bio
                        this.avatarUrl = avatarUrl
                    }
                    dismissDialog(progressDialog)
                    this@UpdateAccountActivity.finish()
                    // The screen is finished first, then onAfterBack runs.
                    this@UpdateAccountActivity.onAfterBack()
                }
                .doOnError {
                    dismissDialog(progressDialog)
                    // The message depends only on connectivity at the moment of failure. When
                    // offline, the network error text is shown; otherwise the generic text. The
                    // error itself is not inspected.
                    val ftpErrorMessage = if (!FlipboardManager.instance.networkMonitor.isConnected) {
                        getString(R.string.account_update_network_error)
                    } else {
                        getString(R.string.account_update_generic_error)
                    }
                    sharePanel.show(ftpErrorMessage)
                }
                .bindToActivity(this@UpdateAccountActivity)
                .subscribe({}, {})
    }

    /**
     * An empty bio is allowed; only the upper bound is checked. For example, if maxBioLength were
     * 5, a 6-character bio sets the error and returns false.
     */
    private fun validateBio(): Boolean {
        val bioLength = bioEditText.text.length
        if (bioLength > maxBioLength) {
            bioTextInput.error = getString(R.string.error_field_too_long)
            return false
        } else {
            // Setting error to null clears any message shown earlier.
            bioTextInput.error = null
            return true
        }
    }

    /**
     * The name must hold at least one character and no more than maxNameLength characters. Both
     * failures set an error on the input layout.
     */
    private fun validateName(): Boolean {
        val nameLength = nameEditText.text.length
        if (nameLength == 0) {
            nameTextInput.error = getString(R.string.error_field_required)
            return false
        } else if (nameLength > maxNameLength) {
            nameTextInput.error = getString(R.string.error_field_too_long)
            return false
        } else {
            nameTextInput.error = null
            return true
        }
    }

    fun updateSaveButtonState() {
        // The && short-circuits. While the name is invalid, validateBio is not called, so the
        // bio's error message is not refreshed.
        val enableActionButton = validateName() && validateBio() && usernameTextInput.hasValidInput

        actionBarButton.isEnabled = enableActionButton
        // Enabled uses the theme's primaryActionFontColor; disabled uses the fixed
        // actionDisabledColor.
        actionBarButton.setTextColor(when {
                enableActionButton -> getThemeValue(R.attr.primaryActionFontColor)
                else -> getColorCompat(R.color.actionDisabledColor)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns early if the base class has already started finishing the activity.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.account_update_edit)

        // Each switch change asks for confirmation. The switch is disabled while the dialog is up,
        // and on cancel it is toggled back. That toggle fires this listener again, but the reverted
        // value equals the stored one, so showPrivacyUpdateDialog shows nothing.
        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            ServiceUpdateDialogs.showPrivacyUpdateDialog(this,
                    privacyTurnedOn = isChecked,
                    onUpdateBegin = {
                        privateToggleContainer.isEnabled = false
                        privateToggleSwitch.isEnabled = false
                    },
                    onUpdateEnd = {
                        privateToggleContainer.isEnabled = true
                        privateToggleSwitch.isEnabled = true
                    },
                    onUpdateCancel = {
                        privateToggleSwitch.toggle()
                    }
            )
        }

        actionBarButton.setOnClickListener {
            saveProfile()
        }

        // Tapping the container toggles the switch, which fires the same checked-change listener
        // as a direct tap.
        privateToggleContainer.setOnClickListener {
            privateToggleSwitch.toggle()
        }

        // The listeners above are already attached, but without an account no field is filled and
        // the screen closes.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account == null) {
            finish()
            return
        }

        val changePhotoTextView = findViewById(R.id.update_account_avatar_subtitle) as TextView
        val userAvatarImageView = findViewById(R.id.update_account_avatar) as ImageView
        changePhotoTextView.paint?.isUnderlineText = true
        avatarChooserComponent = AvatarPicker(this, userAvatarImageView, changePhotoTextView)
        // Each field is filled before its watcher is attached, so prefilling does not call
        // updateSaveButtonState.
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    updateSaveButtonState()
                }
            }
        )
        usernameEditText.setText(account.username)
        // Username validity comes from UsernameTextInput's own state, reported through this
        // callback, rather than from a text watcher here.
        usernameTextInput.onStateChanged = {
            updateSaveButtonState()
        }
        bioEditText.setText(account.profile.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    updateSaveButtonState()
                }
            }
        )
        // Set after the listener is attached; the value equals the stored one, so
        // showPrivacyUpdateDialog shows nothing on entry.
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.privateProfile

        // Opens the account help URL from config, resolved through FlipboardManager, with
        // "profile" as the final argument.
        findViewById<View>(R.id.account_update_info_view).setOnClickListener { view ->
            FlipboardNavigator.openUrlFragment(this, null,
                    FlipboardManager.instance.resolveUrl(ConfigManager.getConfig().getAccountHelpURLString()),
                    "profile")
        }
    }

    /**
     * The fixed name "account_update" is returned for this screen.
     */
    override fun getScreenName(): String? {
        return "account_update"
    }

}
