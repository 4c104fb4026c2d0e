package flipboard.fcm

import android.os.Handler
import android.os.Looper
import app.push.FcmRegistrar
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer

/**
 * Handles Firebase Cloud Messaging messages.
 */
class FlipboardFcmMessagingService : FirebaseMessagingService() {
    /**
     * FirebaseMessagingService delivers messages off the main thread.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // push notification handling is done in main thread
        Handler(Looper.getMainLooper()).post { handleMessage(remoteMessage) }
    }

    /**
     * This method is executed on the main thread; it initializes the core before passing on the message data.
     */
    private fun handleMessage(remoteMessage: RemoteMessage) {
        // The service can start without any activity, so the core is initialized for every
        // message.
        CoreInitializer.initialize(this)
        FcmRegistrar.onMessageReceived(this, remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        FcmRegistrar.onNewToken(token)
    }
}
