/*
 * Restarts the app by scheduling the launch activity on an alarm and then killing the current
 * process, and offers that restart through a dialog whose confirm button triggers it.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import actions.setUpperTitle
import app.common.PendingIntentFlags
import app.resources.R.string as StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import flipboard.activities.LaunchActivity

object AppRelauncher {
    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java)
        // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task with no old
        // activities, and NEW_TASK also permits starting from a non-activity context.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        // CANCEL_CURRENT drops any earlier pending intent with the same request code 0, so the
        // alarm carries this intent.
        val flag = PendingIntentFlags.withMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false)

        val mPendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            flag,
        )
        // Schedule the relaunch shortly, then end the current process
        val mgr = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // RTC fires 100 ms from now without waking a sleeping device; if no AlarmManager is
        // returned, nothing is scheduled but the process is still killed.
        mgr?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        if (context is Activity) {
            context.moveTaskToBack(true)
        }
        Process.killProcess(Process.myPid())
    }

    /**
     * Only the positive button restarts; the negative button has no listener and just dismisses.
     */
    fun showErrorDialog(context: Context, title: String) {
        DialogBuilder(context)
            .setUpperTitle(title)
            .setMessage(
                StringRes.restartDialogMessage,
            )
            .setPositiveButton("Close App") { _, _ ->
                restartApp(context)
            }
            .setNegativeButton(StringRes.restartDialogNegative, null)
            .show()
    }
}
