/*
 * Ties this device's FCM token to the signed-in user on the server and routes incoming pushes.
 * Login, user change and token refresh all lead to registerUser, which fetches the token and
 * checks fcmRegisteredWithFlap, isRegistering and the user's state. If all checks pass, it calls
 * registerNotification on the io scheduler. onUserChanged and onNewToken reset those flags so the
 * next registerUser call sends again. For local-only users, token, user-change and data messages
 * are posted to pendingActions; other unhandled data pushes become notifications through
 * buildNotification.
 */
package app.push

import actions.AppNavigator
import actions.ShortcutManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import app.common.booleanPreference
import flipboard.json.JsonUtils
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.User2
import flipboard.util.FlipLog
import notifications.NotificationPresenter
import app.rx.EventBus
import observers.ObserverAdapter
import app.provider.IoSchedulers

/**
 * Class dealing with FCM.
 */
object FcmRegistrar {

    /**
     * Guards against a second flap registration starting while one is still in flight; doFinally
     * clears it on success or error, and a user change clears it at once.
     */
    private var isRegistering = false

    /**
     * Bumped on each user change. A registration captures the value when it starts, and its
     * callbacks only touch the flags if the value still matches. Example: a request starts at 0,
     * the user changes so it becomes 1, and the old request then completes; 0 != 1, so
     * fcmRegisteredWithFlap stays false for the new user.
     */
    private var registrationGeneration = 0

    private val logger = FlipLog.getOrCreate("fcm")
    /**
     * Kept in the global shared preferences, so a finished registration is remembered across
     * launches until a user change or a new token clears it.
     */
    var fcmRegisteredWithFlap: Boolean by GlobalPrefs.globalSharedPrefs.booleanPreference()
    private var notificationsPaused = false

    private val pendingActions = EventBus<PushMessage>()

    /**
     * False only when isBoxer is set and ShortcutManager's installed-app check returns true; it
     * gates both registration and showing notifications.
     */
    private val canShowBriefing: Boolean
        get() = !FlipboardManager.requireInstance().isBoxer ||
                !ShortcutManager.isFlipboardAppInstalled(FlipboardManager.requireInstance().appContext)

    /**
     * Returns the user's isLocalOnly flag; callers treat true as the case that skips server
     * registration and posts to pendingActions instead.
     */
    private fun isUserLoggedIn(user: User2 = FlipboardManager.requireInstance().user) = user.isLocalOnly

    @JvmStatic
    fun fetchToken(onToken: (String?) -> Unit) {
        // Reading the result of a failed task throws, so the callback gets null instead of the
        // exception escaping the listener.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            try {
                onToken(it.result)
            } catch (e: Exception) {
                onToken(null)
            }
        }
    }

    @Synchronized
    private fun registerUser(user: User2) {

        fetchToken { token ->
            if (token == null) {
                with(logger) { d { "FCM token is null when trying to register" } }
                return@fetchToken
            }
            with(logger) { d { "Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $isRegistering" } }
            // Checked inside the callback, after the token arrives, so a second caller returns
            // here while a request is in flight or once the server already has the token.
            if (fcmRegisteredWithFlap || isRegistering) return@fetchToken

            with(logger) { d { "User logged in: ${user.isLoggedIn}, can show $canShowBriefing" } }

            // Only users with isLoggedIn set and isLocalOnly clear are registered, and only when
            // canShowBriefing holds.
            if (!user.isLoggedIn || !canShowBriefing || isUserLoggedIn(user)) return@fetchToken

            isRegistering = true
            val generation = registrationGeneration
            with(logger) { d { "Actually starting to register with flap" } }

            FlipboardManager.requireInstance().flapClient.api
                .registerNotification(token)
                .subscribeOn(IoSchedulers.io())
                .observeOn(IoSchedulers.io())
                .doOnComplete {
                    if (generation == registrationGeneration) fcmRegisteredWithFlap = true
                    with(logger) { d { "Successfully registered with flap" } }
                }
                .doOnError {
                    with(FlipLog.mainLogger) { w {"registerNotification failed: $it" } }
                }
                .doFinally { if (generation == registrationGeneration) isRegistering = false }
                .subscribe(ObserverAdapter())
        }
    }

    private fun unregisterUser(user: User2) {
        // Only users with isLoggedIn set are unregistered; the request still goes out with their
        // uid when the token is null.
        if (user.isLoggedIn) {
            fetchToken {
                // even if token is null
                FlipboardManager.requireInstance().flapClient.api
                    .unregisterNotification(user.uid, it)
                    .subscribeOn(IoSchedulers.io())
                    .doOnComplete {
                        with(logger) { d { "Device unregistered on server: $user" } }
                    }
                    .doOnError {
                        with(FlipLog.mainLogger) { w { "unregisterNotification failed: $it" } }
                    }
                    .subscribe(ObserverAdapter())
            }
        }
    }

    @JvmStatic
    fun registerCurrentUser() {
        registerUser(FlipboardManager.requireInstance().user)
    }

    fun onUserLogin(user: User2) {
        registerUser(user)
    }

    /**
     * The previous user is unregistered first. Then the flags reset and the generation is bumped,
     * so the registerUser call at the end is not blocked by a stale isRegistering or overwritten
     * by the old user's pending callbacks.
     */
    fun onUserChanged(current: User2, previous: User2?) {
        previous?.let {
            unregisterUser(it)
        }
        fcmRegisteredWithFlap = false
        registrationGeneration++
        isRegistering = false
        fetchToken {
            pendingActions.add(UserChangeMessage(current, previous, it))
        }
        // This check uses the manager's user, not the current parameter; registerUser checks
        // current again itself.
        if (!isUserLoggedIn()) {
            registerUser(current)
        }
    }

    fun onNewToken(token: String) {
        with(logger) { d { "Got a new token: $token, user anonymous: ${FlipboardManager.requireInstance().user.needsFlipboardAccount()}" } }

        // Cleared so the next registerUser call sends this new token instead of returning early.
        fcmRegisteredWithFlap = false

        if (isUserLoggedIn()) {
            with(logger) { d { "Sending token to Briefing" } }
            // send to Briefing
            pendingActions.add(TokenMessage(token))
        } else {
            with(logger) { d { "Sending token to Flipboard" } }
            // send to Flip
            registerUser(FlipboardManager.requireInstance().user)
        }
        AppNavigator.storeToken(FlipboardManager.requireInstance().appContext, token)
    }

    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // AppNavigator is tried first; only messages it reports as unhandled go on to
        // pendingActions or a notification.
        if (!AppNavigator.handlePushMessage(context, data)) {
            if (isUserLoggedIn()) {
                pendingActions.add(DataMessage(context, data))
            } else if (canShowBriefing && !notificationsPaused) {
                NotificationPresenter.show(context, buildNotification(data))
            }
        }
    }

    /**
     * Copies the known keys verbatim, and absent keys stay null. A number that fails to parse is
     * logged and its field left unset while the rest still builds; for example, expireAt "soon"
     * throws NumberFormatException and expireAt keeps its default.
     */
    private fun buildNotification(data: Map<String, String>): NotificationMessage =
        NotificationMessage().apply {
            uid = data["uid"]
            title = data["title"]
            alert = data["alert"]
            actionURL = data["actionURL"]
            ignoreUid = data["ignoreUid"]
            smallImage = data["smallImage"]
            largeImage = data["largeImage"]
            try {
                data["dateSent"]?.let { dateSent = java.lang.Long.parseLong(it) }
            } catch (e: NumberFormatException) {
                with(FlipLog.mainLogger) {
                    w(e) {"notification dateSent is not a number"}
                }
            }

            usage_event_type = data["usage_event_type"]
            flab_cell_id = data["flab_cell_id"]
            flab_experiment_id = data["flab_experiment_id"]

            try {
                data["expireAt"]?.let { expireAt = java.lang.Long.parseLong(it) }
            } catch (e: NumberFormatException) {
                with(FlipLog.mainLogger) { w(e) { "notification expireAt is not a number" } }
            }

            data["group"]?.let {
                // A group string that JsonUtils parses to null leaves group unchanged.
                JsonUtils.fromJson(it, NotificationMessage.Group::class.java)?.let { notif -> group = notif }
            }
        }
}
