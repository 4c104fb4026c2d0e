// Stand-in for ExoPlayer's playback notification (com.google.android.exoplayer2.ui.PlayerNotificationManager): keeps
// its settings; the stand-in player never plays, so no notification is posted.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;
import com.google.android.exoplayer2.Player;

public class PlayerNotificationManager {
    public interface MediaDescriptionAdapter {
        CharSequence getCurrentContentTitle(Player player);

        PendingIntent createCurrentContentIntent(Player player);

        CharSequence getCurrentContentText(Player player);

        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    public final class BitmapCallback {
        /**
         * Empty here; in the library this callback puts the bitmap into the posted notification as
         * its large icon.
         */
        public void onBitmap(Bitmap bitmap) {
        }
    }

    public interface NotificationListener {
        default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
        }

        default void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
        }
    }

    public static class Builder {
        private final Context context;
        private final int notificationId;
        private final String channelId;
        private MediaDescriptionAdapter mediaDescriptionAdapter;
        private NotificationListener notificationListener;

        public Builder(Context context, int notificationId, String channelId) {
            this.context = context;
            this.notificationId = notificationId;
            this.channelId = channelId;
        }

        public Builder setMediaDescriptionAdapter(MediaDescriptionAdapter mediaDescriptionAdapter) {
            this.mediaDescriptionAdapter = mediaDescriptionAdapter;
            return this;
        }

        public Builder setNotificationListener(NotificationListener notificationListener) {
            this.notificationListener = notificationListener;
            return this;
        }

        public PlayerNotificationManager build() {
            return new PlayerNotificationManager(this);
        }
    }

    private final Builder builder;
    private Player player;
    private MediaSessionCompat.Token mediaSessionToken;
    private int smallIconResourceId;
    private int color;
    private boolean colorized;
    private boolean useChronometer;

    PlayerNotificationManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * Only stores the player; the library listens to it, posts, updates or cancels the
     * notification from its state, and tells the notification listener.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setMediaSessionToken(MediaSessionCompat.Token token) {
        this.mediaSessionToken = token;
    }

    public void setSmallIcon(int smallIconResourceId) {
        this.smallIconResourceId = smallIconResourceId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorized(boolean colorized) {
        this.colorized = colorized;
    }

    public void setUseChronometer(boolean useChronometer) {
        this.useChronometer = useChronometer;
    }
}
