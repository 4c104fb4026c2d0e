/*
 * Holds a board's remote ID alongside the user handed to UserScopedBase.
 */
package flipboard.service

class BoardRequest(user: User2, val boardRemoteId: String) : UserScopedBase(user)
