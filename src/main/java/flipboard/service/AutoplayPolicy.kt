package flipboard.service

/**
 * Whether videos may start playing by themselves: not while the user's mobile data setting keeps
 * video for when it is asked for.
 */
object AutoplayPolicy {
    @JvmStatic
    val isAutoplayEnabled: Boolean
        get() = !FlipboardManager.requireInstance().networkManager.isOnDemandVideoOnly
}
