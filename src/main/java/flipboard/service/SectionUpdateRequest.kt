/*
 * Adds nothing; the user and section go unchanged to SectionSession.
 */
package flipboard.service

class SectionUpdateRequest(user: User2, section: Section) : SectionSession(user, section)
