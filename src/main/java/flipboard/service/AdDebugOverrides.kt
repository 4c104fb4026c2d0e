/*
 * Keeps three debug overrides for ad loading, a GAM unit ID, an FLCPM value and a pre-roll ad unit
 * ID, as strings in the global shared preferences, plus a user-built set of extra GAM unit IDs.
 * Each getter reads its key fresh and each setter removes the key on null, so null means no
 * override. The dialog methods read the current value, let the user change it, write it back and
 * call the caller's callback when a change was stored. The GAM menu and the custom-ID dialog
 * reopen each other, so a newly added ID shows up when the menu is rebuilt.
 */
package flipboard.service

import actions.withTitle
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.common.nullIfBlank
import resources.R

/**
 * Debug overrides for the GAM ad unit ID, the FLCPM and the pre-roll ad unit ID,
 * kept in the global shared preferences.
 */
object AdDebugOverrides {
    /**
     * Key of the string set of user-added GAM unit IDs; an int under this name plus "_size" holds
     * that set's count and is written and removed with it.
     */
    private const val privatePrefKey = "pref_key_gam_unit_id_custom_overrides_set"
    private const val gamUnitIdPrefKey = "pref_key_gam_unit_id_override"
    private const val flcpmPrefKey = "pref_key_flcpm_override"
    private const val prerollAdUnitIdPrefKey = "pref_key_preroll_ad_unit_id_override"

    /**
     * Fixed menu entries: 32 numbered IDs built from the range, then the 20 listed paths, 52 in
     * all and in that order; custom IDs equal to one of these are not stored.
     */
    private val testUnitIds = (1..32).map { "/21709104563/testing/celtra/celtra$it" } +
            linkedSetOf(
                "/21709104563/testing/InMobi_Android_Test",
                "/21709104563/testing/facebook_testing",
                "/21709104563/testing/in_feed_video_optional",
                "/21709104563/testing/display_300_250",
                "/21709104563/testing/display_300_600",
                "/21709104563/testing/constructed_native",
                "/21709104563/adx_native_test",
                "/21709104563/testing/static_fsa",
                "/21709104563/testing/static_fsa_multilink",
                "/21709104563/testing/cinemaloop_vertical",
                "/21709104563/testing/cinemaloop_horizontal",
                "/21709104563/testing/MoPub_Briefing_300x250_Android_Mobile",
                "/21709104563/testing/MoPub_FlipBoard_Android_300x250_Mobile",
                "/21709104563/testing/MoPub_FlipBoard_Android_Native_Mobile",
                "/21709104563/testing/MoPub_Briefing_Native_Android_Mobile",
                "/6499/example/native",
                "/6499/example/native-video",
                "/6499/example/native-backfill",
                "/21709104563/testing/custom_template",
                "/21709104563/testing/troubleshoot/collection"
            )

    /**
     * Returns null, not an empty set, before any custom ID is added and after Reset; callers fall
     * back with orEmpty or a new set.
     */
    private fun getCustomGamUnitIds(): MutableSet<String>? {
        return GlobalPrefs.getGlobalSharedPrefs().getStringSet(privatePrefKey, null)
    }

    /**
     * Both keys change inside one editor, so the set and its stored count are written or removed
     * together.
     */
    private fun setCustomGamUnitIds(unitIds: Set<String>?) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            if (unitIds == null) {
                remove(privatePrefKey)
                remove("${privatePrefKey}_size")
            } else {
                putStringSet(privatePrefKey, unitIds)
                putInt("${privatePrefKey}_size", unitIds.size)
            }
        }
    }

    fun getFlcpmOverride(): String? {
        return GlobalPrefs.getGlobalSharedPrefs().getString(flcpmPrefKey, null)
    }

    fun getPrerollAdUnitIdOverride(): String? {
        return GlobalPrefs.getGlobalSharedPrefs().getString(prerollAdUnitIdPrefKey, null)
    }

    // The forms other callers read the overrides in.
    @get:JvmName("flcpmOverrideValue")
    val flcpmOverride get() = getFlcpmOverride()
    /**
     * Each getter is renamed on the JVM because its default name would clash with the function
     * getPrerollAdUnitIdOverride (or getFlcpmOverride above) of the same signature.
     */
    @get:JvmName("prerollAdUnitIdOverrideValue")
    val prerollAdUnitIdOverride get() = getPrerollAdUnitIdOverride()
    /**
     * A third name for the same stored pre-roll value.
     */
    fun getPreRollOverride() = getPrerollAdUnitIdOverride()

    fun getGamUnitIdOverride(): String? {
        return GlobalPrefs.getGlobalSharedPrefs().getString(gamUnitIdPrefKey, null)
    }

    /**
     * Null removes the key instead of storing text, so the getter returns null again afterwards.
     */
    fun setFlcpmOverride(flcpm: String?) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            if (flcpm == null) {
                remove(flcpmPrefKey)
            } else {
                putString(flcpmPrefKey, flcpm)
            }
        }
    }

    /**
     * Same rule as the FLCPM setter; postId is the pre-roll ad unit ID to store.
     */
    fun setPrerollAdUnitIdOverride(postId: String?) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            if (postId == null) {
                remove(prerollAdUnitIdPrefKey)
            } else {
                putString(prerollAdUnitIdPrefKey, postId)
            }
        }
    }

    fun setGamUnitIdOverride(unitId: String?) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            if (unitId == null) {
                remove(gamUnitIdPrefKey)
            } else {
                putString(gamUnitIdPrefKey, unitId)
            }
        }
    }

    /**
     * Shows a text dialog for the FLCPM override; Save, Cancel and Clear each close it, and only
     * Save and Clear write to preferences.
     */
    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edit_text_dialog_content, null)
        val editText = view.findViewById<EditText>(R.id.edit_text)

        with (editText) {
            // A numeric raw input type asks for a number keyboard; the current value is selected
            // so typing replaces it.
            setRawInputType(InputType.TYPE_CLASS_NUMBER)
            setText(getFlcpmOverride())
            selectAll()
        }

        MaterialAlertDialogBuilder(context).withTitle("Enter FLCPM override")
            .setView(view)
            .setPositiveButton(R.string.save_button) { _, _ ->
                val flcpm = editText.text.toString().trim().nullIfBlank()
                // Comparing first means Save with unchanged text writes nothing and skips the
                // callback.
                if (getFlcpmOverride() != flcpm) {
                    setFlcpmOverride(flcpm)
                    onFlcpmOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.clear_button) { _, _ ->
                setFlcpmOverride(null)
                // Unlike Save, Clear fires the callback even when no override was stored.
                onFlcpmOverrideChanged()
            }
            .create()
            .apply {
                // Asks for the soft keyboard to open with the dialog; requestFocus after show puts
                // the cursor in the field.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        editText.requestFocus()
    }

    /**
     * Same flow as the FLCPM dialog, but no input type is set, so any text can be typed.
     */
    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edit_text_dialog_content, null)
        val editText = view.findViewById<EditText>(R.id.edit_text)

        with (editText) {
            setText(getPrerollAdUnitIdOverride())
            selectAll()
        }

        MaterialAlertDialogBuilder(context).withTitle("Enter pre-roll ad override")
            .setView(view)
            .setPositiveButton(R.string.save_button) { _, _ ->
                val postId = editText.text.toString().trim().nullIfBlank()
                // The callback runs only when the stored value actually changes.
                if (getPrerollAdUnitIdOverride() != postId) {
                    setPrerollAdUnitIdOverride(postId)
                    onPrerollAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.clear_button) { _, _ ->
                setPrerollAdUnitIdOverride(null)
                onPrerollAdOverrideChanged()
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        editText.requestFocus()
    }

    fun showUnitIdOverrideDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        // A LinkedHashSet keeps insertion order and drops repeats, so index 0 is always "(No
        // override)" and the last index is always the add entry; with 2 custom IDs the array holds
        // 1 + 2 + 52 + 1 = 56 rows, last index 55.
        val unitIdOverrides = mutableSetOf("(No override)").apply {
            addAll(getCustomGamUnitIds().orEmpty())
            addAll(testUnitIds)
            add("(Add custom ad unit ID…)")
        }.toTypedArray()

        var selectedIndex = 0
        val override = getGamUnitIdOverride()
        if (override != null) {
            // A stored ID that matches no row gives -1, and no row starts checked.
            selectedIndex = unitIdOverrides.indexOf(override)
        }

        MaterialAlertDialogBuilder(context).withTitle("Override GAM ad unit ID")
            .setSingleChoiceItems(unitIdOverrides, selectedIndex) { di: DialogInterface, index: Int ->
                selectedIndex = index
                // Picking the last row saves nothing; this dialog closes and the custom-ID dialog
                // opens instead.
                if (index == unitIdOverrides.lastIndex) {
                    // run 'Add custom override' logic
                    di.dismiss()
                    showCustomUnitIdDialog(context, onUnitIdOverrideChanged)
                }
            }
            .setPositiveButton(R.string.ok_button) { _, _ ->
                val unitId = if (selectedIndex == 0) null else unitIdOverrides.getOrNull(selectedIndex)
                // Row 0 maps to null, which clears the override; getOrNull turns an index outside
                // the array into null too.
                if (getGamUnitIdOverride() != unitId) {
                    setGamUnitIdOverride(unitId)
                    onUnitIdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                setCustomGamUnitIds(null)
                // Reset always drops every custom ID, but fires the callback only if an override
                // was stored.
                if (getGamUnitIdOverride() != null) {
                    setGamUnitIdOverride(null)
                    onUnitIdOverrideChanged()
                }
            }
            .show()
    }

    /**
     * Collects one custom GAM unit ID and adds it to the stored set; its dismiss listener runs
     * after Add, Cancel or any other close, so the menu always reopens, rebuilt with the new ID
     * but not selecting it.
     */
    private fun showCustomUnitIdDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edit_text_dialog_content, null)
        val editText = view.findViewById<EditText>(R.id.edit_text)
        with (editText) {
            // Starts with a fixed path prefix and puts the cursor at its end for typing the rest.
            setText("/21709104563/", TextView.BufferType.EDITABLE)
            setSelection(text.length)
        }

        MaterialAlertDialogBuilder(context).withTitle("Enter custom GAM unit ID")
            .setView(view)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val unitId = editText.text.toString().trim().replace(" ", "")
                // Spaces are removed everywhere, not only at the ends; an ID already in
                // testUnitIds is not stored, since the menu lists it anyway.
                if (unitId !in testUnitIds) {
                    val newUnitIds = (getCustomGamUnitIds() ?: mutableSetOf()).apply {
                        add(unitId)
                    }
                    // The whole set is written back, and its size key updated with it.
                    setCustomGamUnitIds(newUnitIds)
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener {
                // back to the ad unit ID override dialog
                AdDebugOverrides.showUnitIdOverrideDialog(context, onUnitIdOverrideChanged)
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        editText.requestFocus()
    }
}
