package app.push

/**
 * A push message the app receives from FCM.
 */
sealed class PushMessage
