/*
 * Passes its user and section straight to SectionSession, adding nothing else.
 */
package flipboard.service

class SectionRequest(user: User2, section: Section) : SectionSession(user, section)
