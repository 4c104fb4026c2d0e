package flipboard.service

/**
 * Base of the sources, each holding a [User2].
 */
sealed class BaseSource(val source: User2)
