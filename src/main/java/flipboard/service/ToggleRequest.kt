/*
 * Holds an enabled flag, false by default; @JvmOverloads lets Java callers pass only the user.
 */
package flipboard.service

class ToggleRequest @JvmOverloads constructor(user: User2, val enabled: Boolean = false) : UserScopedBase(user)
