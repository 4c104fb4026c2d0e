package flipboard.service

import actions.setUpperTitle
import app.common.nullIfBlank
import app.resources.R
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Every key this object reads or writes lives in the global shared preferences. All writes use
 * apply(), so they are asynchronous, but a read made right after a write on the same instance sees
 * the new value.
 */
object FlintOverrideSettings {

    private const val DEFAULT_BASE_URL: String = "https://ad.flipboard.com"

    /**
     * Insertion order is kept so the default URL is always listed first among the known URLs in
     * the base URL dialog.
     */
    private val KNOWN_BASE_URLS: LinkedHashSet<String> = linkedSetOf(
        DEFAULT_BASE_URL,
        "https://ad-beta.flipboard.com",
    )

    /**
     * @return The base URL from the local override setting if present, or otherwise the [DEFAULT_BASE_URL].
     */
    @JvmStatic
    fun resolveBaseUrl() = getBaseUrlOverride() ?: DEFAULT_BASE_URL

    /**
     * @return A list of URLs a user has manually entered, or `null` if none.
     */
    private fun getCustomOverridesSet() =
        GlobalPrefs.getGlobalSharedPrefs().getStringSet("pref_key_flint_base_url_custom_overrides_set", null)

    /**
     * @return The base URL override, or `null` if none.
     */
    private fun getBaseUrlOverride(): String? =
        GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_flint_base_url_override", null)

    /**
     * @return The default Flint base URL.
     */
    @JvmStatic
    fun getDefaultBaseUrl() = DEFAULT_BASE_URL

    /**
     * Stores a set of user-entered custom base URLs.
     *
     * @param set A set of custom base URLs to store, or `null` to erase any already stored set.
     */
    private fun saveCustomOverridesSet(set: MutableSet<String>?) {
        // The size key is written and removed together with the set so the two never disagree.
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        if (set == null) {
            editor.remove("pref_key_flint_base_url_custom_overrides_set")
            editor.remove("pref_key_flint_base_url_custom_overrides_set_size")
        } else {
            // This puts the same set instance that getStringSet handed back. Android's docs say
            // that instance must not be modified, so storing it again after a mutation may not be
            // detected as a change.
            editor.putStringSet("pref_key_flint_base_url_custom_overrides_set", set)
            editor.putInt("pref_key_flint_base_url_custom_overrides_set_size", set.size)
        }

        editor.apply()
    }

    /**
     * Stores a base URL override.
     *
     * @param override A URL to use as the base, or `null` to specify it should follow the app-level default each time.
     */
    private fun saveBaseUrlOverride(override: String?) {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        if (override == null) {
            editor.remove("pref_key_flint_base_url_override")
        } else {
            editor.putString("pref_key_flint_base_url_override", override)
        }

        editor.apply()
    }

    /**
     * Presents a dialog to the user allowing them to enter a custom Flint base URL.
     *
     * @param context The context for showing UI.
     * @param [onBaseUrlChanged] A callback invoked when the base URL changed.
     */
    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val dialogView = View.inflate(context, R.layout.dialog_text_input, null)
        val editText = dialogView.findViewById<EditText>(R.id.text1)
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        editText.setText("https://.flipboard.com", TextView.BufferType.EDITABLE)
        editText.setSelection(8)

        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom Flint base URL")
            .setView(dialogView)
            .setPositiveButton(R.string.ok) { _, _ ->
                val input = editText.text.toString().trim()
                // The trimmed input is only stored when this parse returns non-null. The raw
                // trimmed text is stored, not the parsed result.
                val url = input.toHttpUrlOrNull()
                if (url == null) {
                    Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                } else {
                    // Known URLs are skipped because they are always listed anyway, and adding
                    // them would only bloat the stored set.
                    if (!KNOWN_BASE_URLS.contains(input)) {
                        // User-input URLs will show up as selectable options in the base URL override dialog.
                        val updatedSet = getCustomOverridesSet() ?: mutableSetOf()
                        updatedSet.add(input)

                        // Saving this extra URL is all that happens here; selecting it is done in `showBaseUrlDialog`.
                        saveCustomOverridesSet(updatedSet)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                // Go back to the base URL dialog.
                showBaseUrlDialog(context, onBaseUrlChanged)
            }
            .create()

        // Show the keyboard along with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The soft input mode must be set before show() to take effect on the first display.
        dialog.show()
        // We also have to request focus.
        editText.requestFocus()
    }

    /**
     * Prompts the user for an order override ID.
     *
     * @param context The context in which to open the dialog window.
     * @param onOrderOverrideChanged A callback invoked when the update changed the ID.
     */
    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val dialogView = View.inflate(context, R.layout.dialog_text_input, null)
        val editText = dialogView.findViewById<EditText>(R.id.text1)
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // A null override leaves the field empty.
        editText.setText(orderOverride)
        editText.selectAll()

        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter order override")
            .setView(dialogView)
            .setPositiveButton(R.string.save) { _, _ ->
                val input = editText.text.toString().trim().nullIfBlank()
                // Blank input becomes null, so saving an empty field clears the override. The
                // callback only fires on a real change.
                if (orderOverride != input) {
                    setOrderOverride(input)
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.clear) { _, _ ->
                setOrderOverride(null)
                // Clear always fires the callback, even if there was no override.
                onOrderOverrideChanged()
            }
            .create()

        // Show the keyboard along with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // We also have to request focus.
        editText.requestFocus()
    }

    /**
     * Gets an ad override, if present.
     */
    val adOverride get() =
        GlobalPrefs.getGlobalSharedPrefs().getString("ad_override", null)

    /**
     * Gets an order override, if present.
     */
    val orderOverride get() =
        GlobalPrefs.getGlobalSharedPrefs().getString("order_override", null)

    @JvmName("adOverrideOf")
    fun getAdOverride() = adOverride
    @JvmName("orderOverrideOf")
    fun getOrderOverride() = orderOverride

    /**
     * Sets an ad override.
     */
    fun setAdOverride(override: String?) {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()

        if (override == null) {
            editor.remove("ad_override")
        } else {
            editor.putString("ad_override", override)
        }

        editor.apply()
    }

    /**
     * Sets an order ID override.
     */
    fun setOrderOverride(override: String?) {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()

        if (override == null) {
            editor.remove("order_override")
        } else {
            editor.putString("order_override", override)
        }

        editor.apply()
    }

    /**
     * Prompts the user for an ad override.
     *
     * @param context The context in which to open the dialog window.
     * @param onAdOverrideChanged A callback invoked when the update changed the override.
     */
    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val dialogView = View.inflate(context, R.layout.dialog_text_input, null)
        val editText = dialogView.findViewById<EditText>(R.id.text1)
        // Unlike the order field, this one has no input type restriction, so any text is accepted.
        editText.setText(adOverride)
        editText.selectAll()

        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter ad override")
            .setView(dialogView)
            .setPositiveButton(R.string.save) { _, _ ->
                val input = editText.text.toString().trim().nullIfBlank()
                // Saving unchanged text neither writes nor notifies.
                if (adOverride != input) {
                    setAdOverride(input)
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.clear) { _, _ ->
                setAdOverride(null)
                onAdOverrideChanged()
            }
            .create()

        // Show the keyboard along with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // We also have to request focus.
        editText.requestFocus()
    }

    /**
     * Presents a dialog to the user allowing them to choose a Flint base URL to use (or enter their own custom one).
     *
     * @param context The context for showing UI.
     * @param [onBaseUrlChanged] A callback invoked when the base URL changed.
     */
    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // List layout is index 0 for "follow default", then custom URLs, then known URLs, with the
        // last entry opening the custom URL dialog. The set drops any custom URL equal to a known
        // one, so indexes stay unique. Index 0 holds a label plus URL, so it never equals a stored
        // override.
        val baseUrls = LinkedHashSet<String>().apply {
            add("(Follow app default):\n${getDefaultBaseUrl()}")
            getCustomOverridesSet()?.let { addAll(it) }
            addAll(KNOWN_BASE_URLS)
            add("(Add custom URL…)")
        }.toTypedArray()

        // If the stored override is no longer in the list, for example because the custom set was
        // reset, indexOf gives -1 and no item is preselected.
        var choice = getBaseUrlOverride().let {
            if (it != null)
                baseUrls.indexOf(it)
            else
                0
        }

        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Override Flint base URL")
            .setSingleChoiceItems(baseUrls, choice) { dialog: DialogInterface, which: Int ->
                choice = which
                // The last item is an action, not a URL. This dialog is dismissed so the entry
                // dialog replaces it, and cancelling that dialog reopens this one.
                if (choice == baseUrls.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }}
            .setPositiveButton(R.string.ok_upper) { _, _ ->
                val baseUrl = resolveBaseUrl()

                // Index 0 removes the override so the default is followed. Choice -1 also maps to
                // null through getOrNull, which clears the override as well.
                saveBaseUrlOverride(if (choice == 0) null else baseUrls.getOrNull(choice))

                // The resolved URL is compared before and after saving, so picking the URL already
                // in effect does not trigger the callback.
                if (baseUrl != resolveBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            // Reset clears the custom URLs as well as the override.
            .setNeutralButton("Reset") { _, _ ->
                saveCustomOverridesSet(null)

                // The resolved URL is captured before the override is removed, so the callback
                // only fires when the effective URL actually changes.
                val baseUrl = resolveBaseUrl()
                saveBaseUrlOverride(null)
                if (baseUrl != resolveBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }
}
