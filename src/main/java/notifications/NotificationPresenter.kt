package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.common.PendingIntentFlags.withMutabilityFlag
import app.common.getColorCompat
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import flipboard.model.NotificationMessage
import flipboard.notifications.ChannelNotification
import io.reactivex.rxjava3.core.Observable

/**
 * Shows push messages as system notifications, and takes them down once the user has read them.
 */
object NotificationPresenter {
    private const val CHANNEL = "general_flipboard"

    /** A notification for [message]; tapping it opens the message's link in the app. */
    private class PushNotification(private val message: NotificationMessage) :
        ChannelNotification((message.uid + message.actionURL + message.dateSent).hashCode()) {
        override fun buildNotification(context: Context, channel: String): Observable<Notification> {
            val builder = NotificationCompat.Builder(context, channel)
                .setSmallIcon(DrawableRes.ic_notification)
                .setColor(context.getColorCompat(ColorRes2.notification_color))
                .setContentTitle(message.title)
                .setContentText(message.alert)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
                .setAutoCancel(true)
            message.actionURL?.let { url ->
                val uri = Uri.parse(url)
                // Only the app's own links open in the app; a web link goes to the app that views it.
                val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(if (uri.scheme == "flipboard") context.packageName else null)
                builder.setContentIntent(PendingIntent.getActivity(context, id, intent, withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            }
            message.group?.id?.let { builder.setGroup(it) }
            if (message.expireAt > 0) {
                builder.setTimeoutAfter(message.expireAt - System.currentTimeMillis())
            }
            return Observable.just(builder.build())
        }
    }

    @JvmStatic
    fun show(context: Context, message: NotificationMessage) {
        PushNotification(message).send(context, CHANNEL)
    }

    /** The user has seen the notifications list, so the shown notifications are taken down. */
    @JvmStatic
    fun markNotificationsRead(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
}
