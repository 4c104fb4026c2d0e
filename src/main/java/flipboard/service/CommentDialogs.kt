package flipboard.service

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The dialogs of signing in to a service and posting comments: a progress dialog per activity,
 * and error messages.
 */
object CommentDialogs {
    private val dialogs = WeakHashMap<Activity, WeakReference<Dialog>>()

    /** Shows a progress dialog saying what is going on, replacing the activity's previous dialog. */
    @JvmStatic
    fun showProgressDialog(activity: Activity, message: String) {
        if (activity.isFinishing) return
        dismissDialogs(activity)
        @Suppress("DEPRECATION")
        val dialog = ProgressDialog(activity)
        dialog.setMessage(message)
        dialog.setCancelable(false)
        dialog.show()
        dialogs[activity] = WeakReference(dialog)
    }

    @JvmStatic
    fun hideProgressDialog(activity: Activity) = dismissDialogs(activity)

    @JvmStatic
    fun dismissDialogs(activity: Activity) {
        dialogs.remove(activity)?.get()?.dismiss()
    }

    /** Shows an error; with finishOnDismiss the activity closes once it is dismissed. */
    @JvmStatic
    fun showErrorDialog(activity: Activity, title: String?, message: String?, finishOnDismiss: Boolean) =
        showDialog(activity, title, message, finishOnDismiss)

    @JvmStatic
    fun showDialog(activity: Activity, title: String?, message: String?, finishOnDismiss: Boolean) {
        if (activity.isFinishing) return
        dismissDialogs(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        if (finishOnDismiss) {
            dialog.setOnDismissListener { activity.finish() }
        }
        dialog.show()
        dialogs[activity] = WeakReference(dialog)
    }
}
