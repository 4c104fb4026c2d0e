/*
 * Holds a magazine's remote ID alongside the user handed to UserScopedBase.
 */
package flipboard.service

class MagazineRequest(user: User2, val magazineRemoteId: String) : UserScopedBase(user)
