package events

/**
 * Posted on [AppEvents.bus] once the user is logged out; [sessionReset] is true when the whole
 * session was reset and the first-launch screen was started.
 */
class LogoutEvent(val sessionReset: Boolean)
