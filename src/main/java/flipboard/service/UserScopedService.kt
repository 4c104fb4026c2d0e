/*
 * Declares a service built on BaseSource for a given User2.
 */
package flipboard.service

class UserScopedService(user: User2) : BaseSource(user)
