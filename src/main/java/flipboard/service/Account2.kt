package flipboard.service

/** The user, under the name the session and request events give it. */
typealias Account2 = User2
