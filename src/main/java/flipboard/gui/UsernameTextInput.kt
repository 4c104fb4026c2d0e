/*
 * Validates the username typed into the wrapped edit text and asks the server whether it is
 * available, showing the result as helper text or as an error. Every text change runs
 * validateInput at once. Only text that matches the pattern is sent to checkUsername, and only
 * after a 500 ms pause. A successful reply is stored in lastCheckResponse, and validateInput
 * trusts it only while the field still holds the name it was for. Each validation updates
 * hasValidInput and then calls onStateChanged.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import io.reactivex.rxjava3.core.ObservableSource
import com.jakewharton.rxbinding4.widget.textChanges

/**
 * A [TextInputLayout] that validates usernames and checks whether they are available.
 */
@Suppress("CheckResult")
class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
    /**
     * Keeps the last successful reply across text changes; it is only used when its username
     * equals the current input.
     */
    private var lastCheckResponse: CheckUsernameResponse? = null
    /**
     * Changing this revalidates at once, so the empty-field message and hasValidInput switch
     * without waiting for typing.
     */
    var allowEmptyInput = false
        set(value) {
            field = value
            validateInput()
            onStateChanged()
        }
    /**
     * Starts true, so it reads as valid until the first validation runs.
     */
    var hasValidInput = true
        private set

    /**
     * Callback invoked every time the input has been validated again.
     */
    var onStateChanged: () -> Unit = NoOpAction

    private fun onUsernameFieldTextChanged(text: CharSequence) {
        validateInput()
        onStateChanged()
    }

    private fun matchesUsername(text: CharSequence) = matchesPattern(text)

    private fun checkAvailability(editText: EditText, username: CharSequence): ObservableSource<CheckUsernameResponse> {
        // The request runs on the IO scheduler, and replies arrive on the main thread, where the
        // view can be updated.
        val subscribeOnIo = FlipboardManager.instance.flapClient.api.checkUsername(username.toString()).subscribeOnIo()
        // Replies for text the user has since changed are dropped before they can replace
        // lastCheckResponse.
        return subscribeOnIo.observeOnMainThread()
                .filter { response -> isEchoOfInput(editText, response) }
                .doOnNext { response -> onAvailabilityChecked(response) }
    }

    private fun isEchoOfInput(editText: EditText, response: CheckUsernameResponse) = editText.text.toString() == response.username

    private fun onAvailabilityChecked(response: CheckUsernameResponse) {
        // Failed replies are not stored, so the field keeps showing the checking state or an older
        // matching result, while validation and the callback still run.
        if (response.success) {
            lastCheckResponse = response
        }
        validateInput()
        onStateChanged()
    }

    private fun showMessage(isInfo: Boolean, resourceId: Int, isInternalError: Boolean = false) {
        // Info and internal-error messages become helper text and clear the error; anything else
        // becomes the error and clears the helper text, so only one shows at a time.
        if (isInfo || isInternalError) {
            helperText = context.getString(resourceId)
            error = null
        } else {
            helperText = null
            error = context.getString(resourceId)
        }
    }

    /**
     * Checks run in order and the first match wins. The account's current username is accepted
     * before any length or character rule, and the server reply is consulted only after the local
     * rules pass.
     */
    private fun validateInput(): Boolean {
        val input = editText?.text?.toString().orEmpty()
        val response = lastCheckResponse
        val isValid: Boolean
        val isInfo: Boolean
        when {
            input == FlipboardManager.instance.user.getAccountUsername("flipboard") -> {
                isValid = true
                isInfo = true
                showMessage(isInfo, StringRes.usernameIsCurrent)
            }
            input.isEmpty() -> {
                if (allowEmptyInput) {
                    isValid = true
                    isInfo = true
                    showMessage(isInfo, StringRes.usernameOptional)
                } else {
                    isValid = false
                    isInfo = false
                    showMessage(isInfo, StringRes.usernameRequired)
                }
            }
            input.length < 3 -> {
                isValid = false
                isInfo = false
                showMessage(isInfo, StringRes.usernameTooShort)
            }
            input.length > 15 -> {
                isValid = false
                isInfo = false
                showMessage(isInfo, StringRes.usernameTooLong)
            }
            !matchesUsername(input) -> {
                isValid = false
                isInfo = false
                showMessage(isInfo, StringRes.usernameInvalidCharacters)
            }
            // This branch also covers a missing reply: with response null the test is input !=
            // null, which is true, so the !! below never sees null.
            input != response?.username -> {
                isValid = false
                isInfo = false
                showMessage(isInfo, StringRes.usernameChecking, true)
            }
            response!!.available -> {
                isValid = true
                isInfo = true
                showMessage(isInfo, StringRes.usernameAvailable)
            }
            else -> {
                isValid = false
                isInfo = false
                val errorRes = StringRes.usernameTaken
                showMessage(isInfo, errorRes)
            }
        }
        hasValidInput = isValid
        return isValid
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The child edit text exists only after inflation. For example, typing abc then abc!
        // validates both at once. Because abc! is filtered out, abc is sent after the pause, and
        // its reply is later dropped since the field no longer says abc.
        editText?.let { usernameField ->
            usernameField.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
            usernameField.textChanges()
                    .doOnNext { text -> onUsernameFieldTextChanged(text) }
                    .filter { text -> matchesUsername(text) }
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .flatMap { text -> checkAvailability(usernameField, text) }
                    .subscribe(ObserverAdapter())
        }
    }

    companion object {
        private val userNamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialUserNamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * Requires a whole-string match: user_1 passes, user-1 fails on the hyphen, and ab fails
         * the 3 to 15 length.
         */
        private fun matchesPattern(username: CharSequence) = !username.isBlank() && userNamePattern.matcher(username).matches()
    }
}
