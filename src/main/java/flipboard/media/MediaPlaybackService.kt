package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import b5.c2_2
import b5.q_2
import app.common.PendingIntentFlags
import common.getColorCompat
import common.observeOnMainThread
import d5.d_2
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageLoader
import media.playback.MediaSessionCallback
import app.resources.ColorRes2
import app.resources.DrawableRes
import app.resources.StringRes
import rx.ObserverAdapter
import x6.k_2

/**
 * Sets up media playback with a media session and a playback notification.
 */
class MediaPlaybackService : MediaBrowserServiceCompat() {
    private var player: q_2? = null
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: k_2

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): MediaBrowserServiceCompat.BrowserRoot? {
        val localPackageName = packageName
        // Only callers in this app's own package get a browse root; all other packages get null.
        return if (clientPackageName == localPackageName) {
            MediaBrowserServiceCompat.BrowserRoot("empty_root", null)
        } else {
            // Only accept connections from this package
            null
        }
    }

    override fun onLoadChildren(
        parentMediaId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    ) {
        // The browse tree has no children, so an empty result is sent for every parent.
        result.f(null)
    }

    override fun onCreate() {
        super.onCreate()
        // Core setup runs before the player, session and image loader below are used.
        CoreInitializer.initialize(this)

        // Set up the player
        val player = q_2.b_2(this).f().apply {
            // Music content type, media usage
            val audioAttributes = d_2.b_2()
                .b(2)
                .c(1)
                .a()
            // The second argument is true, so the player takes part in audio focus for these
            // attributes.
            F(audioAttributes, true)
            x(true)
        }
        this.player = player

        // Set up the media session
        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").apply {
            // Falls back to starting LaunchActivity when the package manager gives no launch
            // intent.
            val contentIntent = packageManager?.getLaunchIntentForPackage(packageName)
                ?: LaunchActivity.createStartIntent(this@MediaPlaybackService, "media_notification")
            k(
                PendingIntent.getActivity(
                    this@MediaPlaybackService,
                    0,
                    contentIntent,
                    PendingIntentFlags.withMutabilityFlag(0, false),
                ),
            )
            // The token has to be set here, since the notification manager below reads it through
            // c().
            setSessionToken(c())
        }

        // A media controller for reading the session's metadata and activity.
        mediaController = MediaControllerCompat(this, mediaSession)

        // Connect player with media session
        h5.a_2(mediaSession).apply {
            K(player)
            val mediaSessionCallback = MediaSessionCallback(this@MediaPlaybackService, player)
            J(mediaSessionCallback)
            I(mediaSessionCallback)
        }

        val descriptionAdapter = object : k_2.e_2 {
            // Tapping the notification reuses the session's activity intent.
            override fun d(player: c2_2): PendingIntent? = mediaController.e()

            override fun e(player: c2_2, callback: k_2.b_2): Bitmap? {
                // The artwork loads asynchronously at 500x500 and reaches the notification through
                // callback.a. With no artwork URI, nothing loads.
                mediaController.b()?.f()?.f()?.toString()?.let { artworkUri ->
                    observeOnMainThread(
                        ImageLoader.newBuilder(this@MediaPlaybackService)
                            .load(artworkUri)
                            .asBitmap(
                                500,
                                500,
                            ),
                    )
                        .D {
                            callback.a(it)
                        }
                        .a(ObserverAdapter())
                }
                // Returning null means the notification first appears with no image until the
                // callback delivers the bitmap.
                return null
            }

            override fun a(player: c2_2): String? = mediaController.b()?.f()?.j()?.toString()

            // A missing subtitle becomes an empty string rather than null.
            override fun b(player: c2_2): String? = mediaController.b()?.f()?.k()?.toString() ?: ""
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O. The channel is created only once, and
        // its ID must match the one passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager.getNotificationChannel("flipboard_media_playback") == null
        ) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "flipboard_media_playback",
                    getString(StringRes.media_playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }

        val builder = k_2.c_2(
            this,
            3,
            "flipboard_media_playback",
        ).apply {
            b(descriptionAdapter)
            c(object : k_2.g_2 {
                // This flag keeps startForeground and stopForeground from being called twice.
                private var isForeground = false

                override fun a(notificationId: Int, notification: Notification, ongoing: Boolean) {
                    if (!isForeground) {
                        isForeground = true
                        startForeground(notificationId, notification)
                    }
                }

                // When the notification is cancelled, the service leaves the foreground and stops
                // itself.
                override fun b(notificationId: Int, ongoing: Boolean) {
                    if (isForeground) {
                        isForeground = false
                        stopForeground(true)
                        stopSelf()
                    }
                }
            })
        }

        playerNotificationManager = builder.a()
        playerNotificationManager.x(player)
        playerNotificationManager.w(mediaSession.c())
        playerNotificationManager.y(DrawableRes.ic_media_notification)
        playerNotificationManager.t(getColorCompat(this, ColorRes2.media_notification_color))
        playerNotificationManager.u(false)
        playerNotificationManager.z(true)
    }

    override fun onDestroy() {
        // The player is detached from the notification before the session and player are released.
        playerNotificationManager.x(null)
        mediaSession.e()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object
}
