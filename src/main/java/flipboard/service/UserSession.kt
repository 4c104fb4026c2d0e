/*
 * Final UserScopedBase subclass passing its account straight to the base constructor.
 */
package flipboard.service

class UserSession(user: Account2) : UserScopedBase(user)
