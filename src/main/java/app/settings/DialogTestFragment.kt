/*
 * Builds a test preference screen whose entries each open a dialog, so every mix of title length,
 * message length, button set and choice list can be opened by hand. onCreatePreferences adds one
 * edit-text entry, then calls addDialogVariants five times; each of those calls addDialogCategory
 * nine times, and each category holds seven entries whose click listeners call showDialog with the
 * captured arguments. showDialog builds either a fragment dialog or an alert dialog from the
 * non-null arguments. The edit-text entry goes through showEditTextDialog and configureEditDialog,
 * and DialogCallbacks decides on each button press whether that dialog closes.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.resources.R
import actions.setUpperTitle
import alerts.AlertBuilder as AlertDialogBuilder
import app.common.ViewUtils
import dialogs.DialogBuilder
import dialogs.DialogCallback
import dialogs.TextInputDialog
import flipboard.activities.FlipboardActivity
import validation.TextValidator

/**
 * A test screen listing preferences that open the different dialog variants.
 */
class DialogTestFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is built, so the manager reads and writes that named
        // preferences file rather than the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val prefScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        // The category is added to the screen before any entry is added to it, because a group has
        // to be in the hierarchy before it can take children.
        val firstCategory = PreferenceCategory(context)
        firstCategory.setTitle("Test validate edit text")
        firstCategory.isIconSpaceReserved = false
        prefScreen.addPreference(firstCategory)
        val testDialog = Preference(context).apply {
            title = "Dialog with edit text"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The host activity must be of this type; the cast throws if the fragment is
                // detached or is hosted by another activity class.
                showEditTextDialog(activity as FlipboardActivity)
                true
            }
            isIconSpaceReserved = false
            firstCategory.addPreference(this)
        }

        // These five calls cover no choices, single choice and multiple choice with the alert
        // builder, then no choices and single choice with the fragment builder. At nine categories
        // per call and seven entries per category, that makes 45 categories and 315 dialog
        // entries.
        addDialogVariants(prefScreen, "No choices", null, null, false)
        addDialogVariants(prefScreen, "Single choice", ChoiceOptions.options, null, false)
        addDialogVariants(prefScreen, "Multiple choice", null, ChoiceOptions.options, false)
        addDialogVariants(prefScreen, "Dialog fragment with no choices", null, null, true)
        addDialogVariants(prefScreen, "Dialog fragment with single choices", ChoiceOptions.options, null, true)

        // The screen is installed only after every category and entry has been added to it.
        preferenceScreen = prefScreen
    }

    /**
     * Adds dialog examples around the single and multiple choice options passed to the options parameters.
     */
    private fun addDialogVariants(rootPreference: PreferenceScreen, label: String, singleChoiceItems: Array<String>?, multiChoiceItems: Array<String>?, useFragmentDialog: Boolean) {
        // The nine calls pair short, long or absent titles with short, long or absent messages,
        // one category for each of the 3 × 3 combinations. The label is appended so the five
        // variant groups stay distinguishable.
        addDialogCategory(rootPreference, "Dialog with short title and no message: $label", useFragmentDialog, "This title is short", null, singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with short title and short message: $label", useFragmentDialog, "This title is short", "This message is short", singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with short title and long message: $label", useFragmentDialog, "This title is short", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with no title and short message: $label", useFragmentDialog, null, "This message is short", singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with no title and long message: $label", useFragmentDialog, null, "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with no title and no message: $label", useFragmentDialog, null, null, singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with long title and short message: $label", useFragmentDialog, "This title is long, it's for sure longer than the short title. Including this count", "This message is short", singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with long title and long message: $label", useFragmentDialog, "This title is long, it's for sure longer than the short title. Including this count", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoiceItems, multiChoiceItems)
        addDialogCategory(rootPreference, "Dialog with long title and no message: $label", useFragmentDialog, "This title is long, it's for sure longer than the short title. Including this count", null, singleChoiceItems, multiChoiceItems)
    }

    /**
     * Fills one category with seven entries, one for each non-empty subset of the positive,
     * negative and neutral buttons. Every click listener forwards the same dialog title, message
     * and choice arrays to showDialog and changes only which button labels are non-null.
     */
    private fun addDialogCategory(rootPreference: PreferenceScreen, title: String, useFragmentDialog: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoiceItems: Array<String>?, multiChoiceItems: Array<String>?) {
        // Inside with, the category is the receiver, so this@with below is the category, while
        // this inside each apply is the entry being built.
        with(PreferenceCategory(context)) {
            setTitle(title)
            isIconSpaceReserved = false
            rootPreference.addPreference(this)

            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with positive button")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Here context resolves to the entry's own context, the one taken from the
                    // fragment when the entry was constructed, because the apply receiver is the
                    // nearest one.
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, "Positive", null, null, singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with negative button")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, null, "Negative", null, singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with Neutral button")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, null, null, "Neutral", singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with positive and negative")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, "Positive", "Negative", null, singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with positive and neutral")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, "Positive", null, "Neutral", singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with Negative and neutral")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, null, "Negative", "Neutral", singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
            Preference(this@DialogTestFragment.context).apply {
                setTitle("Dialog with three buttons")
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showDialog(context, useFragmentDialog, dialogTitle, dialogMessage, "Positive", "Negative", "Neutral", singleChoiceItems, multiChoiceItems)
                    return@OnPreferenceClickListener true
                }
                isIconSpaceReserved = false
                this@with.addPreference(this)
            }
        }
    }

    /**
     * The fields are set inside apply before configureEditDialog calls show, so the dialog is
     * fully configured when it first appears.
     */
    private fun showEditTextDialog(activity: FlipboardActivity) {
        val dialog = TextInputDialog().apply {
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            maxCharacters = 140
            singleLine = true
            initialText = "This is a test"
            textWatchers.add(TextLengthValidator())
        }
        configureEditDialog(dialog, activity)
    }

    /**
     * show is called last, so the dialog appears with its title, buttons and callback already in
     * place, under the tag edit_dialog.
     */
    private fun configureEditDialog(dialog: TextInputDialog, activity: FlipboardActivity) {
        dialog.setTitle("This is a test")
        // Because the dialog is not cancelable, back presses and outside touches do not close it;
        // only the positive and negative handlers dismiss it.
        dialog.isCancelable = false
        dialog.setPositiveButton(R.string.ok_button)
        dialog.setNegativeButton(R.string.cancel_button)
        // The callback gets a reference to this same dialog so onPositive can read its inputView.
        dialog.setCallback(DialogCallbacks(dialog, activity))
        dialog.show(activity, "edit_dialog")
    }

    /**
     * These are the button handlers for the text dialog. textInputDialog is kept besides the
     * dialog argument because only it exposes inputView, and context is used to hide the keyboard.
     */
    private class DialogCallbacks(private val textInputDialog: TextInputDialog, private val context: FlipboardActivity) : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            val inputView = textInputDialog.inputView
            // When inputView is null the press does nothing and the dialog stays open.
            inputView?.run {
                // Valid input closes the dialog. Invalid input starts a shake animation on the
                // input view and leaves the dialog open, which is the only outcome since the
                // dialog cannot be cancelled.
                if (isValid) {
                    dialog.dismiss()
                } else {
                    ViewUtils.shake(this).start()
                }
            }
        }

        /**
         * Negative dismisses the dialog regardless of what was typed.
         */
        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        /**
         * Neutral only hides the keyboard and leaves the dialog open.
         */
        override fun onNeutral(dialog: DialogFragment) {
            ViewUtils.hideKeyboard(context)
        }
    }

    /**
     * Built with an empty string argument. The rule is purely length based, so an entry of exactly
     * 140 characters fails it.
     */
    private class TextLengthValidator : TextValidator("") {
        /**
         * Valid while under 140 characters, both while typing and on the final check, e.g. 139
         * chars with isFinal true is valid.
         */
        override fun validate(text: CharSequence, isFinal: Boolean): Boolean = text.length < 140
    }

    /**
     * With useFragmentDialog set, this builds a DialogBuilder and shows it through the parent
     * fragment manager; otherwise it builds an alert with the given context and shows it directly.
     * Each null argument leaves that part out, so for example a null title with positive set to
     * "Positive" gives an untitled dialog with one button.
     */
    private fun showDialog(context: Context, useFragmentDialog: Boolean, title: String?, message: String?, positive: String?, negative: String?, natural: String?, singleChoiceItems: Array<String>?, multiChoiceItems: Array<String>?) {
        if (useFragmentDialog) {
            with(DialogBuilder()) {
                // Bound references such as ::setTitle resolve against the builder that with made
                // the receiver, so each setter runs only when its argument is non-null.
                title?.let(::setTitle)
                message?.let(::setMessage)
                positive?.let(::setPositiveButton)
                negative?.let(::setNegativeButton)
                natural?.let(::setNeutralButton)
                singleChoiceItems?.let {
                    // Index 0 starts preselected, so with the three shared options the first one
                    // is checked when the dialog opens.
                    setItems(it, 0)
                }
                // The dialog is shown through the parent fragment manager with no tag.
                show(this@DialogTestFragment.parentFragmentManager, null)
            }
        } else {
            with(AlertDialogBuilder(context)) {
                title?.let {
                    setUpperTitle(it)
                }
                message?.let(::setMessage)
                positive?.let {
                    // A null listener attaches no action of its own to the button.
                    setPositiveButton(it, null)
                }
                negative?.let {
                    setNegativeButton(it, null)
                }
                natural?.let {
                    setNeutralButton(it, null)
                }
                singleChoiceItems?.let {
                    // Index 0 starts checked, and the empty listener means selections are not
                    // acted on.
                    setSingleChoiceItems(it, 0) { _, _ -> }
                }
                // The initial checked array gets one false per choice so its length matches the
                // items; for three options it is [false, false, false], so nothing is checked.
                multiChoiceItems?.let { choices ->
                    setMultiChoiceItems(choices, choices.map { false }.toBooleanArray()) { _, _, _ ->
                    }
                }
                show()
            }
        }
    }
}
