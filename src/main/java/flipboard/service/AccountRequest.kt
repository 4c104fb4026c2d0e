/*
 * Holds an account alongside the user handed to UserScopedBase.
 */
package flipboard.service

class AccountRequest(user: User2, val account: Account) : UserScopedBase(user)
