/*
 * A dialog fragment built by chained setters that only store text, resource ids, items, a view and
 * a callback in fields. onCreateDialog reads them all at once to build an AlertDialog, so they
 * must be set before the dialog is shown. For the title, the message and each button, a nonzero
 * resource id takes precedence over text. Every user action is reported through the callback field
 * inherited from PrivacyManagerFragment.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * A dialog fragment showing an AlertDialog with the given title, message, view, items and buttons;
 * what the user does goes to the [DialogCallback].
 */
open class DialogBuilder : PrivacyManagerFragment() {
    /**
     * Text values are used only when the matching resource id below is 0.
     */
    private var titleText: CharSequence? = null
    private var messageText: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null
    private var neutralText: CharSequence? = null
    private var items: Array<out CharSequence>? = null
    /**
     * -1 shows a plain list, and 0 or more shows a single-choice list with that row checked.
     */
    private var selectedIndex = -1
    private var dialogView: View? = null

    /**
     * Throws IllegalArgumentException with "not attached" when neither a context nor an activity
     * is available. It is called only from onCreateDialog.
     */
    private fun text(@StringRes id: Int): CharSequence = requireNotNull(context ?: activity) { "not attached" }.getText(id)

    // Resource ids are resolved when the dialog is created, since the fragment may not be
    // attached yet when it is built.
    private var titleId = 0
    /**
     * 0 means unset. An id wins no matter the call order, so setTitle(id) followed by
     * setTitle("Hi") still shows the resource text.
     */
    private var messageId = 0
    private var positiveId = 0
    private var negativeId = 0
    private var neutralId = 0

    fun setTitle(title: CharSequence?): DialogBuilder = apply { titleText = title }
    fun setMessage(message: CharSequence?): DialogBuilder = apply { messageText = message }
    fun setTitle(@StringRes id: Int): DialogBuilder = apply { titleId = id }
    fun setTitleRes(@StringRes id: Int) = setTitle(id)
    fun setTitleId(@StringRes id: Int) = setTitle(id)
    fun setMessage(@StringRes id: Int): DialogBuilder = apply { messageId = id }
    fun setMessageRes(@StringRes id: Int) = setMessage(id)
    fun setMessageId(@StringRes id: Int) = setMessage(id)

    fun setPositiveButton(text: CharSequence?): DialogBuilder = apply { positiveText = text }
    fun setPositiveButton(@StringRes id: Int): DialogBuilder = apply { positiveId = id }
    fun setPositiveButtonRes(@StringRes id: Int) = setPositiveButton(id)
    fun setPositiveButtonId(@StringRes id: Int) = setPositiveButton(id)
    fun setPositiveRes(@StringRes id: Int) = setPositiveButton(id)
    fun setNegativeButton(text: CharSequence?): DialogBuilder = apply { negativeText = text }
    fun setNegativeButton(@StringRes id: Int): DialogBuilder = apply { negativeId = id }
    fun setNegativeButtonRes(@StringRes id: Int) = setNegativeButton(id)
    fun setNegativeButtonId(@StringRes id: Int) = setNegativeButton(id)
    fun setNegativeRes(@StringRes id: Int) = setNegativeButton(id)
    fun setNeutralButton(text: CharSequence?): DialogBuilder = apply { neutralText = text }
    fun setNeutralButton(@StringRes id: Int): DialogBuilder = apply { neutralId = id }

    /** A list of choices; [selected] marks one as chosen (single choice), -1 none. */
    @JvmOverloads
    fun setItems(items: Array<out CharSequence>, selected: Int = -1): DialogBuilder = apply {
        this.items = items
        selectedIndex = selected
    }

    fun setSingleChoiceItems(items: Array<out CharSequence>, selected: Int) = setItems(items, selected)

    fun setDialogView(view: View?): DialogBuilder = apply { dialogView = view }

    fun setCallback(callback: DialogCallback?): DialogBuilder = apply { this.callback = callback }
    fun setListener(callback: DialogCallback?) = setCallback(callback)
    fun setPositiveCallback(callback: DialogCallback?) = setCallback(callback)
    /**
     * Routes the inherited setter to the same callback field, so the last setter called wins.
     */
    override fun setDialogCallback(callback: DialogCallback?) {
        setCallback(callback)
    }

    /**
     * Both show helpers only forward; the tag is passed through unchanged.
     */
    fun showDialog(activity: FragmentActivity, tag: String?) = show(activity, tag)
    fun showIn(manager: FragmentManager, tag: String?) = show(manager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        (if (titleId != 0) text(titleId) else titleText)?.let { builder.setTitle(it) }
        (if (messageId != 0) text(messageId) else messageText)?.let { builder.setMessage(it) }
        // The view is detached from any earlier parent, since a View can have only one parent.
        // This matters when the dialog is created again with the same view.
        dialogView?.let {
            (it.parent as? android.view.ViewGroup)?.removeView(it)
            builder.setView(it)
        }
        items?.let { choices ->
            if (selectedIndex >= 0) {
                // AlertDialog keeps a single-choice list open when a row is tapped, while a plain
                // list closes it; both report the tapped index.
                builder.setSingleChoiceItems(choices, selectedIndex) { _, which -> callback?.onItemClicked(this, which) }
            } else {
                builder.setItems(choices) { _, which -> callback?.onItemClicked(this, which) }
            }
        }
        (if (positiveId != 0) text(positiveId) else positiveText)?.let {
            // The callback is read when the button is clicked, not when the dialog is built, so a
            // callback set later is still used. A button is added only when its text resolves to
            // non-null.
            builder.setPositiveButton(it) { _, _ -> callback?.onPositive(this) }
        }
        (if (negativeId != 0) text(negativeId) else negativeText)?.let {
            builder.setNegativeButton(it) { _, _ -> callback?.onNegative(this) }
        }
        (if (neutralId != 0) text(neutralId) else neutralText)?.let {
            builder.setNeutralButton(it) { _, _ -> callback?.onNeutral(this) }
        }
        // Changes made through the setters after this point show up only if the dialog is created
        // again.
        return builder.create()
    }
}
