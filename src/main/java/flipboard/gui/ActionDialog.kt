/*
 * Builds and shows a bottom-sheet dialog holding a banner view with a title, an optional
 * description and up to two action buttons. Instances come only from the companion's create or
 * createFromResId, which fill in the text, set the view as the dialog's content and apply the
 * draggable and cancelable flags. The button, dismiss and cancel setters return the same instance,
 * so calls can be chained before show. Each button click dismisses the dialog first and then runs
 * its callback.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import app.common.getStringResOrNull
import app.common.setTextOrHide

class ActionDialog private constructor(
    private val activity: Activity
) {

    private val dialog = CancelableBottomSheetDialog(activity)
    private val view = ActionBannerView(activity)

    fun hidePrimaryButton() {
        view.actionButtonPrimary.visibility = View.GONE
    }

    fun setOnDismiss(onDismiss: () -> Unit): ActionDialog {
        dialog.setOnDismissListener { _ -> onDismiss() }
        return this
    }

    fun setOnCancel(onCancel: () -> Unit): ActionDialog {
        dialog.setOnCancelListener { onCancel() }
        return this
    }

    fun setPrimaryActionRes(
        @StringRes actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = NoOpPrimaryClick
    ): ActionDialog {
        return setPrimaryAction(activity.getString(actionPrimaryResId), onPrimaryActionClick)
    }

    fun setPrimaryAction(actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit): ActionDialog {
        // Visibility is set on every call, so calling this after hidePrimaryButton shows the
        // button again.
        view.actionButtonPrimary.visibility = View.VISIBLE
        view.actionButtonPrimary.text = actionPrimaryText
        view.actionButtonPrimary.setOnClickListener {
            // A click always closes the dialog before the callback runs.
            dialog.dismiss()
            onPrimaryActionClick()
        }
        return this
    }

    fun setSecondaryActionRes(
        @StringRes actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = NoOpSecondaryClick
    ): ActionDialog {
        return setSecondaryAction(activity.getString(actionSecondaryResId), onSecondaryActionClick)
    }

    fun setSecondaryAction(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = NoOpSecondaryTextClick
    ): ActionDialog {
        view.actionButtonSecondary.visibility = View.VISIBLE
        view.actionButtonSecondary.text = actionSecondaryText
        view.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
        return this
    }

    fun show() {
        // Show is skipped while the activity is finishing, so a late call does nothing instead of
        // attaching a window to an activity that is going away.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    fun setPrimaryText(text: CharSequence?) {
        // Changes only the label; unlike setPrimaryAction, it leaves the button's visibility and
        // click handler as they are.
        view.actionButtonPrimary.setLabel(text)
    }

    companion object Factory {
        val factory get() = this

        fun createFromResId(
            activity: Activity,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int = 0,
            draggable: Boolean = true,
            cancelable: Boolean = true,
            linkifyDescription: Boolean = false
        ): ActionDialog {
            // The title is resolved with getString, so titleResId must name a real string
            // resource; the description goes through getStringResOrNull instead, and create hides
            // the text view when it gets null.
            return create(
                activity, activity.getString(titleResId), getStringResOrNull(activity, descriptionResId),
                draggable, cancelable, linkifyDescription
            )
        }

        fun create(
            activity: Activity,
            title: CharSequence?,
            description: CharSequence? = null,
            draggable: Boolean = true,
            cancelable: Boolean = true,
            linkifyDescription: Boolean = false
        ): ActionDialog {
            val actionDialog = ActionDialog(activity)
            actionDialog.view.titleTextView.setTextOrHide(title)
            actionDialog.view.descriptionTextView.setTextOrHide(description)
            if (linkifyDescription) {
                // LinkMovementMethod makes link spans in the description respond to taps; without
                // it, links are drawn but do nothing when tapped.
                actionDialog.view.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }
            actionDialog.dialog.setContentView(actionDialog.view)
            actionDialog.dialog.setDraggable(draggable)
            actionDialog.dialog.setCancelable(cancelable)
            return actionDialog
        }
    }

    /**
     * Named no-op objects serve as the default click callbacks in place of empty lambdas.
     */
    private object NoOpPrimaryClick : () -> Unit {
        override fun invoke() {}
    }

    private object NoOpSecondaryClick : () -> Unit {
        override fun invoke() {}
    }

    private object NoOpSecondaryTextClick : () -> Unit {
        override fun invoke() {}
    }
}
