package flipboard.service

/**
 * Where requests about the user's sections and boards are posted: the user event stream.
 */
object SectionEvents {
    @JvmStatic
    val bus
        get() = User2.EVENTS
}
