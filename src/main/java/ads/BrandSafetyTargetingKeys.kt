/*
 * Immutable holder of brand-safety targeting sets and the first content URL, plus shared regexes
 * for splitting text into words and trimming them.
 */
package ads

/** Brand safety targeting data. */
data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?,
) {
    companion object {
        val WHITESPACE_REGEX = Regex("\\s+")
        val PUNCTUATION_REGEX = Regex("^[^\\w]+|[^\\w]+$|['’]+s$")
    }
}
