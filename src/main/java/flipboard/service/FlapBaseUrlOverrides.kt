/*
 * Lets a debug user choose the base URL for Flap requests, stored in the global shared
 * preferences; getBaseUrl returns the stored override or the production default. A single-choice
 * menu lists a default entry, user-added URLs, the presets and an entry that opens a text dialog,
 * which validates and stores a custom URL and then reopens the menu. The change callback fires
 * only when the effective URL changes, not whenever the stored override does.
 */
package flipboard.service

import actions.withTitle
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import resources.R

object FlapBaseUrlOverrides {
    private const val privatePrefKey = "pref_key_flap_base_url_custom_overrides_set"
    private const val baseUrlPrefKey = "pref_key_flap_base_url_override"

    /**
     * Presets include the production URL that getBaseUrl also falls back to.
     */
    private val baseUrlPresets = linkedSetOf(
        "https://prod.service.example",
        "https://dev.service.example",
        "https://staging.service.example"
    )

    /**
     * JvmStatic lets Java call this on the object directly; with no override stored it returns the
     * production URL.
     */
    @JvmStatic
    fun getBaseUrl(): String {
        return getBaseUrlOverride() ?: "https://prod.service.example"
    }

    private fun getCustomBaseUrls(): MutableSet<String>? {
        return GlobalPrefs.getGlobalSharedPrefs().getStringSet(privatePrefKey, null)
    }

    private fun getBaseUrlOverride(): String? {
        return GlobalPrefs.getGlobalSharedPrefs().getString(baseUrlPrefKey, null)
    }

    /**
     * Same pattern as the ad overrides: the set and its "_size" count are written or removed
     * together.
     */
    private fun setCustomBaseUrls(customOverrides: Set<String>?) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            if (customOverrides == null) {
                remove(privatePrefKey)
                remove("${privatePrefKey}_size")
            } else {
                putStringSet(privatePrefKey, customOverrides)
                putInt("${privatePrefKey}_size", customOverrides.size)
            }
        }
    }

    private fun setBaseUrlOverride(baseUrl: String?) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            if (baseUrl == null) {
                remove(baseUrlPrefKey)
            } else {
                putString(baseUrlPrefKey, baseUrl)
            }
        }
    }

    fun showBaseUrlOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // The first entry is a label with the default URL after a newline, so it never equals a
        // stored override; selecting it maps to null.
        val baseUrlOverrides = mutableSetOf<String>().apply {
            add("(Follow app default):\nhttps://prod.service.example")
            addAll(getCustomBaseUrls().orEmpty())
            addAll(baseUrlPresets)
            add("(Add custom URL…)")
        }.toTypedArray()

        var selectedIndex = 0
        val override = getBaseUrlOverride()
        if (override != null) {
            // An override that matches no row gives -1, so no row starts checked.
            selectedIndex = baseUrlOverrides.indexOf(override)
        }

        MaterialAlertDialogBuilder(context).withTitle("Override Flap base URL")
            .setSingleChoiceItems(baseUrlOverrides, selectedIndex) { di, index ->
                selectedIndex = index
                if (index == baseUrlOverrides.lastIndex) {
                    // run 'Add custom override' logic
                    di.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.ok_button) { _, _ ->
                val oldBaseUrl = getBaseUrl()
                val newBaseUrl =
                    if (selectedIndex == 0) null else baseUrlOverrides.getOrNull(selectedIndex)
                setBaseUrlOverride(newBaseUrl)
                if (oldBaseUrl != getBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                setCustomBaseUrls(null)
                // Reset always drops the custom URLs; the callback depends only on whether the
                // effective URL changed.
                val oldBaseUrl = getBaseUrl()
                setBaseUrlOverride(null)
                if (oldBaseUrl != getBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    /**
     * Collects one custom base URL; as with the ad dialog, dismissing it in any way reopens the
     * menu.
     */
    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edit_text_dialog_content, null)
        val editText = view.findViewById<EditText>(R.id.edit_text)
        with (editText) {
            setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
            setText("https://" + ".service.example", TextView.BufferType.EDITABLE)
            setSelection(8)
        }

        MaterialAlertDialogBuilder(context).withTitle("Enter custom Flap base URL")
            .setView(view)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val baseUrl = editText.text.toString().trim()
                // OkHttp's parser decides validity; an invalid URL only shows a toast, stores
                // nothing, and the menu still reopens.
                if (baseUrl.toHttpUrlOrNull() == null) {
                    Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (baseUrl !in baseUrlPresets) {
                    // A valid URL that equals a preset is not added, since the menu lists presets
                    // already.
                    val newCustomUrls = (getCustomBaseUrls() ?: mutableSetOf()).apply {
                        add(baseUrl)
                    }
                    setCustomBaseUrls(newCustomUrls)
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener {
                // back to the Base URL override dialog
                FlapBaseUrlOverrides.showBaseUrlOverrideDialog(context, onBaseUrlChanged)
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        editText.requestFocus()
    }
}
