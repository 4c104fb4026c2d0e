package flipboard.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import actions.CrashLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A notification posted under [id] on a notification channel; subclasses say how it is built.
 */
abstract class ChannelNotification(val id: Int) {
    abstract fun buildNotification(context: Context, channel: String): Observable<Notification>

    /** Builds the notification off the main thread and posts it on [channel], which is made first when missing. */
    fun send(context: Context, channel: String) {
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = appContext.getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel(channel) == null) {
                manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
        buildNotification(context, channel)
            .subscribeOn(Schedulers.io())
            .subscribe({ NotificationManagerCompat.from(appContext).notify(id, it) }, { CrashLogger.logException(it, "notification $id") })
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
