/*
 * Another section type that passes its user straight to BaseSource.
 */
package flipboard.service

class UserSettingsSection(user: User2) : BaseSource(user)
