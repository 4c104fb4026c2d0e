/*
 * Declares a section type that only hands its user to BaseSource.
 */
package flipboard.service

class UserAccountSection(user: User2) : BaseSource(user)
