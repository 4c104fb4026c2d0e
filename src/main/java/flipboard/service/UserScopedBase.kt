package flipboard.service

/** The user events: each holds the user it is about. */
typealias UserScopedBase = BaseSource
