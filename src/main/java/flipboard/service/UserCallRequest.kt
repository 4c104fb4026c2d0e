/*
 * Carries only the user, passed unchanged to UserScopedBase.
 */
package flipboard.service

class UserCallRequest(user: User2) : UserScopedBase(user)
