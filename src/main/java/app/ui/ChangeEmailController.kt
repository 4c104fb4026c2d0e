/*
 * Checks the trimmed address against Android's email pattern, then sends it through
 * FlipboardManager's flapClient updateEmail off the main thread and handles the answer on it. The
 * button stays disabled from sending until a failure re-enables it.
 */
package app.ui

import android.content.Intent
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.common.ViewUtils
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.service.FlipboardManager
import observers.ObserverAdapter

/**
 * Screen for changing the account email: one address field and a button that sends it to the
 * account service; on success the activity closes, on failure the error is shown.
 */
class ChangeEmailController(private val activity: FlipboardActivity) : GenericActivity.Presenter {

    override val sourceName: String = "change_email"
    override val title: String = activity.getString(StringRes.change_email)

    private val emailEditText = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        setSingleLine()
    }
    private val updateButton = Button(activity).apply {
        setText(StringRes.change_email)
        setOnClickListener { submit() }
    }
    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(emailEditText)
        addView(updateButton)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    private fun submit() {
        val email = emailEditText.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // A bad address stops here: no request is sent, and the button stays enabled.
            emailEditText.error = activity.getString(StringRes.field_required)
            return
        }
        // Blocks a second request while this one runs; on success the screen closes instead of
        // re-enabling it.
        updateButton.isEnabled = false
        FlipboardManager.instance.flapClient.api.updateEmail(email)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { result ->
                if (result.success) {
                    ViewUtils.hideKeyboard(activity)
                    activity.finish()
                } else {
                    // Offline, the network message wins over the server's; online, the server's
                    // message is shown, or the network message when it has none.
                    val msg = if (!FlipboardManager.instance.networkMonitor.isConnected()) activity.getString(StringRes.network_unavailable) else result.errormessage
                    activity.sharePanel.showError(msg ?: activity.getString(StringRes.network_unavailable))
                    updateButton.isEnabled = true
                }
            }
            .doOnError {
                // A request that fails outright, rather than being refused, always shows the
                // network message.
                activity.sharePanel.showError(activity.getString(StringRes.network_unavailable))
                updateButton.isEnabled = true
            }
            .subscribe(ObserverAdapter())
    }
}
