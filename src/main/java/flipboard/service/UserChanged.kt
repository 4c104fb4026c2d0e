package flipboard.service

/** The event posted on [User2.changes] when the current user is replaced or reloaded. */
class UserChanged(val user: User2)
