/*
 * Validates a username as it is typed, combining local rules with a server availability check, and
 * reports each change through onStateChanged. Every text change revalidates at once; inputs that
 * fully match the username pattern are debounced for 500 ms and then sent to checkUsername on the
 * I/O scheduler. Responses whose username no longer equals the current text are dropped, and
 * successful ones are stored in lastCheckResponse. validate() compares that stored response
 * against the input to choose between checking, unavailable and available, setting the helper text
 * and its color as a side effect.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import resources.R.color as ColorRes
import app.resources.R.string as StringRes
import app.rx.textChanges
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.ObservableSource
import observers.ObserverAdapter
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText(context: Context, attrs: AttributeSet) : FLEditText(context, attrs) {

    /**
     * Called after every validation, whether it comes from typing, a server response or a change
     * to allowEmptyInput.
     */
    var onStateChanged: () -> Unit = {}

    /**
     * The setter revalidates so the helper text and validity reflect the new rule without waiting
     * for input.
     */
    var allowEmptyInput: Boolean = false
        set (value) {
            field = value
            validate()
            onStateChanged()
        }

    private val colorGray by bindColor(ColorRes.gray)
    private val colorRed by bindColor(ColorRes.red)

    /**
     * Holds only successful check responses; after a failed one the previous response stays, so
     * validate keeps showing the checking message for text it does not match.
     */
    private var lastCheckResponse: CheckUsernameResponse? = null

    private var valid = true

    init {
        // Asks the keyboard for ASCII input, in line with the letters, digits and underscore the
        // pattern allows.
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII

        // Check for available input with a throttle (no rapid requests)
        textChanges()
                .doOnNext { onInputChanged(it) }
                .filter { isInputNotEmpty(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { checkUsernameAvailability(it) }
                .subscribe(ObserverAdapter())
    }

    private fun onInputChanged(text: CharSequence) {
        validate()
        onStateChanged()
    }

    /**
     * Passes only input that fully matches the username pattern, so short, long or invalid text is
     * never sent to the server.
     */
    private fun isInputNotEmpty(text: CharSequence): Boolean {
        return matches(text)
    }

    /**
     * flatMap lets several requests be in flight at once; the stale-response filter keeps an older
     * result from being applied after the text has moved on.
     */
    private fun checkUsernameAvailability(text: CharSequence): ObservableSource<CheckUsernameResponse> {
        return FlipboardManager.instance.flapClient.api
                .checkUsername(text.toString())
                .subscribeOnIo()
                .filter { isResponseForInput(it) }
                .observeOnMainThread()
                .doOnNext { onUsernameChecked(it) }
    }

    private fun isResponseForInput(response: CheckUsernameResponse): Boolean {
        // Drop responses that no longer match the current input.
        return text.toString() == response.username
    }

    private fun onUsernameChecked(response: CheckUsernameResponse) {
        if (response.success) {
            lastCheckResponse = response
        }

        validate()
        onStateChanged()
    }

    /**
     * An explicit color overrides the valid/invalid default, which lets the checking state count
     * as invalid while shown in gray.
     */
    private fun setHelperMessage(valid: Boolean, messageRes: Int, color: Int? = null) {
        setHelperText(context.getString(messageRes))
        setHelperTextColor(color ?: if (valid) colorGray else colorRed)
    }

    override fun isValid(): Boolean {
        return valid
    }

    /**
     * Rules are checked in order and the first match sets the helper text and result. Examples:
     * "ab" is too short; "ab-cd" has invalid characters; "alice" with a stored response for "alic"
     * shows checking; a stored response for "alice" fails if unavailable and passes otherwise.
     */
    override fun validate(): Boolean {
        val inputText = text.toString()
        val response = lastCheckResponse

        valid = when {
            // The user's current username is accepted as is.
            inputText == FlipboardManager.instance.user.getAccountUsername("flipboard") -> {
                setHelperMessage(true, StringRes.username_current)
                true
            }

            inputText.isEmpty() -> {
                if (!allowEmptyInput) {
                    setHelperMessage(false, StringRes.username_required)
                    false
                } else {
                    setHelperMessage(true, StringRes.username_optional)
                    true
                }
            }

            inputText.length < 3 -> {
                setHelperMessage(false, StringRes.username_too_short)
                false
            }

            inputText.length > 15 -> {
                setHelperMessage(false, StringRes.username_too_long)
                false
            }

            !matches(inputText) -> {
                setHelperMessage(false, StringRes.username_invalid_characters)
                false
            }

            inputText != response?.username -> {
                setHelperMessage(false, StringRes.username_checking, colorGray)
                false
            }

            // Reaching this branch means response is non-null, because a null response makes the
            // previous comparison true for any non-empty text.
            !response!!.available -> {
                setHelperMessage(false, StringRes.username_unavailable)
                false
            }

            else -> {
                setHelperMessage(true, StringRes.username_available)
                true
            }
        }

        return valid
    }

    /**
     * The whole text must match, so only three to fifteen letters, digits or underscores with
     * nothing else pass.
     */
    private fun matches(text: CharSequence) = !text.isBlank() && USERNAME_PATTERN.matcher(text).matches()

    companion object {
        private val USERNAME_PATTERN = "[a-zA-Z0-9_]{3,15}".toPattern()
        // Allows one to fifteen characters; exposed only through getLoosePattern and not used by
        // this class's own checks.
        private val USERNAME_LOOSE_PATTERN = "[a-zA-Z0-9_]{1,15}".toPattern()

        fun getLoosePattern(): Pattern {
            return USERNAME_LOOSE_PATTERN
        }
    }
}
