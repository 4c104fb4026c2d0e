package flipboard.service

/**
 * Tells that the user followed or stopped following a section.
 */
class FollowingChanged(user: User2, section: Section) : SectionSession(user, section)
