package flipboard.jira

/**
 * Jira issue components that can be attached to issue requests.
 *
 * @property displayName The name of the component as it appears in the Jira UI.
 * @property projectId The Jira project ID for the component.
 * @property componentId The Jira component ID, or null if the component has none.
 */
enum class IssueComponent(val displayName: String, val projectId: String, val componentId: String?) {
    /**
     * Every component shares one project ID except CONTENT, which uses another project and has no
     * component ID, so callers must handle a null componentId.
     */
    CLIENT("Android client issue", "13570", "14752"),
    PLATFORM("General platform issue", "13570", "14748"),
    TOPIC("Topic issue", "13570", "14755"),
    AD("Bad Ad", "13570", "15202"),
    LOCALIZATION("Localization issue", "13570", "14931"),
    CONTENT("Content extraction issue", "10042", null),
    SUPPORT("Support issue", "13570", "14930");
}
