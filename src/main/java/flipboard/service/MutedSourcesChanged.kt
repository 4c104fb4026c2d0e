package flipboard.service

/** Posted on [User2.EVENTS] after the user's muted sources have changed. */
class MutedSourcesChanged(user: User2) : UserScopedBase(user)
