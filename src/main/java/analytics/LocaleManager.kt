/*
 * Lets a user pick a locale that replaces the device locale and stores the choice as a
 * "lang_REGION" string under "locale_override" in global shared preferences. The picker dialogs
 * write localeOverride and call the caller's callback only when the stored value actually changes.
 * applyLocaleOverride reads that preference, sets the JVM default locale and returns a context
 * whose configuration uses it. systemLocale is captured from the incoming context so that
 * currentLocale can fall back to it when no override is stored. The custom-entry dialog hands
 * control back to the list picker on cancel or blank input.
 */
package analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import actions.setUpperTitle
import androidx.core.content.edit
import app.common.nullIfBlank
import app.resources.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.GlobalPrefs
import java.util.Locale

/**
 * Manages an override of the device's locale.
 */
object LocaleManager {
    /**
     * Fixed entries in the list picker, shown after "(Follow system locale)" and before "(Add
     * custom…)".
     */
    private val LOCALE_OPTIONS = arrayOf(
        "en_US",
        "en_CA",
        "en_GB",
        "en_AU",
        "fr_FR",
        "de_DE",
        "es_ES",
        "it_IT",
        "nl_NL",
        "pt_BR",
        "pt_PT",
        "ja_JP",
        "ko_KR",
        "zh_TW",
        "zh_HK",
        "zh_CN"
    )

    /**
     * Stays "en_US" until applyLocaleOverride captures the real value.
     */
    var systemLocale = Locale.US.toString()
        private set

    /**
     * A stored override wins, so clearing it makes this report the captured system locale again.
     */
    @JvmStatic
    val currentLocale: String
        get() = localeOverride ?: systemLocale

    @JvmName("currentLocaleOf")
    fun getCurrentLocale() = currentLocale

    /**
     * Expects a value containing an underscore, because parts[1] is read directly; the custom
     * dialog turns one-part input into that form.
     */
    private fun readLocaleOverride(preferences: SharedPreferences): Locale? {
        return preferences.getString("locale_override", null)?.let {
            val parts = it.split('_')
            Locale(parts[0], parts[1])
        }
    }

    /**
     * Locale.getDefault() is set by applyLocaleOverride, so an active override decides this
     * answer.
     */
    @JvmStatic
    val isEnglishLocale: Boolean get() = Locale.getDefault().language == Locale.ENGLISH.language

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val container = View.inflate(context, R.layout.locale_override_picker_custom, null)
        val input = container.findViewById<EditText>(R.id.input)
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom locale override")
            .setView(container)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                var locale: String? = input.text.toString().trim().nullIfBlank()
                // Blank input becomes null here, so it reopens the picker instead of storing an
                // empty override.
                if (locale != null) {
                    val parts = locale.split("_")
                    // A bare language code such as "fr" becomes "fr_FR"
                    if (parts.size == 1) {
                        val lang = parts[0]
                        // "fr" becomes "fr_FR". Input that already has an underscore, such as
                        // "fr_CA", is stored unchanged.
                        locale = lang + "_" + lang.uppercase()
                    }
                }
                if (locale == null) {
                    showLocalePicker(context, onLocaleOverrideChanged)
                } else {
                    if (localeOverride != locale) {
                        localeOverride = locale
                        onLocaleOverrideChanged()
                    }
                }
            }
            .setNegativeButton(R.string.button_cancel) { _, _ ->
                showLocalePicker(context, onLocaleOverrideChanged)
            }
            .create()
        // Raises the keyboard when the dialog opens, so the user can type straight into the
        // focused field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    @JvmStatic
    fun applyLocaleOverride(context: Context, sharedPreferences: SharedPreferences, captureSystemLocale: Boolean = true): Context {
        if (captureSystemLocale) {
            // Records the locale that the incoming context carries before any override is applied.
            // Passing false keeps the earlier captured value, so a context that already has the
            // override is not recorded as the system locale.
            systemLocale =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0].toString() else context.resources.configuration.locale.toString()
        }
        // With no stored override, the caller's context is returned untouched.
        return readLocaleOverride(sharedPreferences)?.let {
            Locale.setDefault(it)
            // Copies the configuration so that the context's own resources are not mutated.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(it)
            context.createConfigurationContext(configuration)
        } ?: context
    }

    var localeOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("locale_override", null)
        set(locale) {
            GlobalPrefs.getGlobalSharedPrefs().edit {
                // Removing the key, rather than storing null, is what makes readers fall back to
                // the system locale.
                if (locale == null) {
                    remove("locale_override")
                } else {
                    putString("locale_override", locale)
                }
            }
        }

    fun showLocalePicker(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val localeOverride = this.localeOverride
        val options = mutableListOf<String>()
        options.add("(Follow system locale)")
        localeOverride?.let {
            // A custom override is listed right after the system option, so it can be shown as
            // checked.
            if (!LOCALE_OPTIONS.contains(it)) {
                options.add(it)
            }
        }
        options.addAll(LOCALE_OPTIONS)
        options.add("(Add custom…)")
        // With override "en_US", options begin [system, "en_US", …] and index 1 is checked. With
        // custom "fr_CA", it is inserted at index 1 and checked there.
        val checkedItem = if (localeOverride == null) 0 else options.indexOf(localeOverride)
        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Locale Override")
            .setSingleChoiceItems(options.toTypedArray(), checkedItem) { dialog, which ->
                val locale = options[which]
                // Options are matched by label text, so a locale string can never collide with the
                // two bracketed entries.
                when (locale) {
                    "(Add custom…)" -> {
                        showCustomLocaleDialog(context, onLocaleOverrideChanged)
                    }
                    "(Follow system locale)" -> {
                        if (this@LocaleManager.localeOverride != null) {
                            this@LocaleManager.localeOverride = null
                            onLocaleOverrideChanged()
                        }
                    }
                    else -> {
                        if (this@LocaleManager.localeOverride != locale) {
                            this@LocaleManager.localeOverride = locale
                            onLocaleOverrideChanged()
                        }
                    }
                }
                // Dismisses for every choice, including "(Add custom…)", whose dialog replaces
                // this one.
                dialog.dismiss()
            }
            .show()
    }

}
