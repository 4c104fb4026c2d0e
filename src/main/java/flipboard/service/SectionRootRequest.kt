/*
 * Holds a section, root topic ID and optional target name, beside the user.
 */
package flipboard.service

class SectionRootRequest(user: User2, val section: Section, val rootTopicId: String, val targetName: String?) :
    UserScopedBase(user)
