/*
 * Adds nothing to UserScopedBase; only the user is passed through.
 */
package flipboard.service

class UserActionRequest(user: User2) : UserScopedBase(user)
