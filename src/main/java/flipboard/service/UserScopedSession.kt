/*
 * Declares UserScopedSession as a BaseSource built for the given User2.
 */
package flipboard.service

class UserScopedSession(user: User2) : BaseSource(user)
