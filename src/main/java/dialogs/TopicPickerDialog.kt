/*
 * Builds an AlertDialog in which the user picks topics from a TopicPickerView, optionally showing
 * a spinner first. Builder collects strings, listeners and options, creates the content view,
 * constructs the dialog and then applies choices and adapter settings through the dialog's
 * setters. While indeterminate is true, the dialog holds a ProgressBar; setChoices calls
 * updateContent to swap in the content view. The positive button marks the dialog as confirmed
 * before dismissing it, and the dismiss listener reports the list, the selection, that flag and
 * whether content was shown.
 */
package dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.StringRes

import app.common.setTextOrHide

import flipboard.model.TopicInfo

class TopicPickerDialog private constructor(
    context: Context,
    private var indeterminate: Boolean,
    private val positiveListener: View.OnClickListener,
    private val negativeListener: View.OnClickListener,
    private val selectionListener: SelectionListener?,
    private val contentView: TopicPickerView
) : AlertDialog(context) {
    /**
     * Set only by the positive button handlers and read by the dismiss listener, so the negative
     * button or any other dismissal reports confirmed as false.
     */
    private var confirmed = false
    private val progressBar = ProgressBar(context).apply {
        isIndeterminate = true
    }

    init {
        // When loading is requested, the spinner is the initial view and the content view waits
        // for updateContent.
        if (indeterminate) {
            setView(progressBar)
        } else {
            setView(contentView)
        }

        // confirmed is set before dismiss so that the dismiss listener sees the dialog as
        // confirmed.
        contentView.positiveButton.setOnClickListener {
            confirmed = true
            dismiss()
            positiveListener.onClick(it)
        }
        contentView.negativeButton.setOnClickListener {
            dismiss()
            negativeListener.onClick(it)
        }
        // Runs on every dismissal path. success is false if the spinner was still showing, meaning
        // choices never arrived.
        setOnDismissListener {
            selectionListener?.onConfirmed(contentView.sectionList, contentView.userSelectedChoices, confirmed, !indeterminate)
        }
    }

    fun setSelectionEnabled(enabled: Boolean) {
        contentView.recyclerAdapter.setAutoSelectFirst(enabled)
    }

    fun setMaxSelections(maxSelections: Int) {
        contentView.recyclerAdapter.setMaxSelections(maxSelections)
    }

    fun setChoices(choices: List<TopicInfo>) {
        contentView.setChoices(choices)
        updateContent()
    }

    /**
     * Replaces the handler set in init, repeating its steps and then passing the current selection
     * to choicesListener.
     */
    fun setChoicesListener(choicesListener: (Set<TopicInfo>) -> Unit) {
        contentView.positiveButton.setOnClickListener {
            confirmed = true
            dismiss()
            positiveListener.onClick(it)
            choicesListener.invoke(contentView.userSelectedChoices)
        }
    }

    fun setLimitReachedListener(limitReachedCallback: (String) -> Unit) {
        contentView.recyclerAdapter.setLimitListener(limitReachedCallback)
    }

    /**
     * Clears indeterminate so that a later dismissal reports success. setContentView swaps the
     * view of a dialog that is already showing, while setView only takes effect if it is called
     * before show.
     */
    fun updateContent() {
        indeterminate = false
        if (isShowing) {
            setContentView(contentView)
        } else {
            setView(contentView)
        }
    }

    fun setMessage(messageText: String) {
        contentView.messageTextView.text = messageText
    }

    fun setTitle(titleText: String) {
        contentView.titleTextView.text = titleText
    }

    /**
     * The secondary constructor resolves string resource ids through context.getString and keeps a
     * null negativeText null.
     */
    class Builder(
        private val context: Context,
        private val showLoading: Boolean,
        val title: String,
        val message: String,
        val positiveText: String,
        val negativeText: String?,
        private val positiveClickListener: View.OnClickListener,
        private val negativeClickListener: View.OnClickListener,
        private val selectionListener: SelectionListener?
    ) {
        private var multipleChoice = false
        private var maxSelections: Int? = null
        private var choices: List<TopicInfo>? = null
        private var choicesListener: ((Set<TopicInfo>) -> Unit)? = null
        private var limitReachedListener: ((String) -> Unit)? = null

        constructor(
            context: Context,
            showLoading: Boolean,
            @StringRes title: Int,
            @StringRes message: Int,
            @StringRes positiveText: Int,
            @StringRes negativeText: Int?,
            positiveClickListener: View.OnClickListener,
            negativeClickListener: View.OnClickListener,
            selectionListener: SelectionListener?
        ) : this(
            context,
            showLoading,
            context.getString(title),
            context.getString(message),
            context.getString(positiveText),
            negativeText?.let { context.getString(it) },
            positiveClickListener,
            negativeClickListener,
            selectionListener
        )

        fun setChoices(choices: List<TopicInfo>): Builder {
            this.choices = choices
            return this
        }

        /**
         * Settings are applied after construction, so a choices list given here replaces the
         * spinner at once through setChoices and updateContent, even when showLoading is true.
         */
        fun build(): TopicPickerDialog {
            val contentView = TopicPickerView(context).apply {
                titleTextView.text = title
                messageTextView.text = message
                positiveButton.text = positiveText
                setTextOrHide(negativeButton, negativeText)
            }

            val dialog = TopicPickerDialog(context, showLoading, positiveClickListener, negativeClickListener, selectionListener, contentView)

            choices?.let { dialog.setChoices(it) }
            choicesListener?.let { dialog.setChoicesListener(it) }
            // multipleChoice reaches the adapter as setAutoSelectFirst(multipleChoice) through
            // setSelectionEnabled.
            dialog.setSelectionEnabled(multipleChoice)
            maxSelections?.let { dialog.setMaxSelections(it) }
            limitReachedListener?.let { dialog.setLimitReachedListener(it) }

            return dialog
        }

        fun setMultipleChoice(multi: Boolean): Builder {
            multipleChoice = multi
            return this
        }

        fun setMaxSelections(max: Int): Builder {
            maxSelections = max
            return this
        }

        fun setChoicesListener(choicesListener: (Set<TopicInfo>) -> Unit): Builder {
            this.choicesListener = choicesListener
            return this
        }

        fun setLimitReachedListener(limitReachedCallback: (String) -> Unit): Builder {
            limitReachedListener = limitReachedCallback
            return this
        }

        /**
         * Each call builds and shows a new dialog.
         */
        fun show() {
            build().show()
        }
    }

    /**
     * success carries the opposite of indeterminate at the moment of dismissal.
     */
    interface SelectionListener {
        fun onConfirmed(sections: List<TopicInfo>, selectedSections: Set<TopicInfo>, confirmed: Boolean, success: Boolean)
    }
}
