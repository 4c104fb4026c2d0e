/*
 * No fields of its own; the user goes straight to UserScopedBase.
 */
package flipboard.service

class UserRequest(user: User2) : UserScopedBase(user)
