package flipboard.jira

/**
 * Jira issue types that can be attached to issue requests.
 *
 * @param displayName The name of the issue type as it appears in the Jira UI.
 * @param id The key identifying the issue type in API requests.
 */
enum class IssueType(val displayName: String, val id: String) {
    /**
     * These IDs are sent as strings in API requests, not as numbers.
     */
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3"),
}
