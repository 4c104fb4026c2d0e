/*
 * Event carrying the Account2 whose unread notifications were updated.
 */
package flipboard.service

class UnreadNotificationsUpdated(user: Account2) : UserScopedBase(user)
