/*
 * Runs audio playback in a browser service that accepts clients only from its own package and
 * offers them an empty browse tree. onCreate builds an ExoPlayer, wraps it in a media session
 * through MediaSessionConnector, and hands both to a PlayerNotificationManager. That manager's
 * adapter reads title, subtitle, artwork and tap intent from a controller on the same session. The
 * notification listener promotes the service to foreground on the first posted notification and
 * stops it when the notification is cancelled. onDestroy releases the notification manager's
 * player, then the session, then the player.
 */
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
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import app.common.PendingIntentFlags
import app.common.getColorCompat
import app.common.observeOnMainThread
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageLoader
import media.playback.MediaSessionCallback
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * Sets up media playback with a media session and a playback notification.
 */
class MediaPlaybackService : MediaBrowserServiceCompat() {
    /**
     * Nullable so onDestroy can release and clear it; the lateinit fields below are all set in
     * onCreate, which onDestroy relies on.
     */
    private var player: ExoPlayer? = null
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): MediaBrowserServiceCompat.BrowserRoot? {
        val localPackageName = packageName
        // Clients from any other package get null, which refuses their connection.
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
        // A null result leaves every parent with no children, so the browse tree stays empty.
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)

        // Set up the player
        val player = ExoPlayer.Builder(this).build().apply {
            // Music content type, media usage
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()
            // Passing true lets ExoPlayer request and give up audio focus itself.
            setAudioAttributes(audioAttributes, true)
            // Playback pauses when output becomes noisy, such as when headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
        }
        this.player = player

        // Set up the media session
        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").apply {
            // Falls back to LaunchActivity tagged "media_notification" when there is no package
            // manager or no launch intent for this package.
            val contentIntent = packageManager?.getLaunchIntentForPackage(packageName)
                ?: LaunchActivity.createStartIntent(this@MediaPlaybackService, "media_notification")
            setSessionActivity(
                PendingIntent.getActivity(
                    this@MediaPlaybackService,
                    0,
                    contentIntent,
                    PendingIntentFlags.withMutabilityFlag(0, false),
                ),
            )
            // Inside apply, sessionToken is the session's own token; setSessionToken belongs to
            // the browser service and registers that token so browser clients can connect.
            setSessionToken(sessionToken)
        }

        // A media controller for reading the session's metadata and activity.
        mediaController = MediaControllerCompat(this, mediaSession)

        // Connect player with media session
        MediaSessionConnector(mediaSession).apply {
            // The connector mirrors the player's state into the session and routes session
            // commands to the player.
            setPlayer(player)
            // One callback object serves as both playback preparer and metadata provider, so
            // prepare requests and metadata share its state.
            val mediaSessionCallback = MediaSessionCallback(this@MediaPlaybackService, player)
            setPlaybackPreparer(mediaSessionCallback)
            setMediaMetadataProvider(mediaSessionCallback)
        }

        val descriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            // Tapping the notification opens the session activity set above.
            override fun createCurrentContentIntent(player: Player): PendingIntent? = mediaController.sessionActivity

            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                // Artwork loads asynchronously at 500x500 and reaches the notification through
                // callback.onBitmap; with no icon URI nothing loads.
                mediaController.metadata?.description?.iconUri?.toString()?.let { artworkUri ->
                    observeOnMainThread(
                        ImageLoader.newBuilder(this@MediaPlaybackService)
                            .load(artworkUri)
                            .asBitmap(
                                500,
                                500,
                            ),
                    )
                        .doOnNext {
                            callback.onBitmap(it)
                        }
                        .subscribe(ObserverAdapter())
                }
                // Returning null means no large icon until the callback delivers the bitmap.
                return null
            }

            override fun getCurrentContentTitle(player: Player): String? = mediaController.metadata?.description?.title?.toString()

            // Unlike the title, a missing subtitle becomes an empty string instead of null.
            override fun getCurrentContentText(player: Player): String? = mediaController.metadata?.description?.subtitle?.toString() ?: ""
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26; creation is skipped if the channel is already
        // registered.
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

        // Notification id 3 is used; the channel id must match the one created above.
        val builder = PlayerNotificationManager.Builder(
            this,
            3,
            "flipboard_media_playback",
        ).apply {
            setMediaDescriptionAdapter(descriptionAdapter)
            setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                // Tracks whether startForeground has run, so repeated posts don't call it again
                // and a cancel only stops a foregrounded service.
                private var isForeground = false

                override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                    if (!isForeground) {
                        isForeground = true
                        // The first posted notification promotes the service to foreground,
                        // whatever the ongoing flag says.
                        startForeground(notificationId, notification)
                    }
                }

                override fun onNotificationCancelled(notificationId: Int, ongoing: Boolean) {
                    if (isForeground) {
                        isForeground = false
                        // Removes the notification with the foreground state, then stops the
                        // service.
                        stopForeground(true)
                        stopSelf()
                    }
                }
            })
        }

        playerNotificationManager = builder.build()
        // The manager shows nothing until a player is attached.
        playerNotificationManager.setPlayer(player)
        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
        playerNotificationManager.setSmallIcon(DrawableRes.ic_media_notification)
        playerNotificationManager.setColor(getColorCompat(this, ColorRes2.media_notification_color))
        playerNotificationManager.setColorized(false)
        playerNotificationManager.setUseChronometer(true)
    }

    override fun onDestroy() {
        // Detaching the player first stops notification updates before the session and player are
        // released.
        playerNotificationManager.setPlayer(null)
        mediaSession.release()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object
}
