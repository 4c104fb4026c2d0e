/*
 * Open UserScopedBase subclass that also exposes its Section as a property.
 */
package flipboard.service

open class SectionSession(user: Account2, val section: Section) : UserScopedBase(user) {
}
