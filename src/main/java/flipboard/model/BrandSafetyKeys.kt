package flipboard.model

import base.Subscription
import java.util.regex.Pattern

/**
 * What an advertiser's ad must not appear beside: domains, and per language the keywords that
 * make an item unsafe.
 */
class BrandSafetyKeys(
    val domains: List<String> = emptyList(),
    val keywords: Map<String, List<String>> = emptyMap()
) : Subscription() {
    @Transient
    private var patterns: MutableMap<String, Pattern?>? = null

    /** One case-insensitive pattern matching any keyword of the language as a whole word. */
    @Synchronized
    fun getRegexForLanguage(language: String): Pattern? {
        val cache = patterns ?: mutableMapOf<String, Pattern?>().also { patterns = it }
        return cache.getOrPut(language) {
            keywords[language]?.takeIf { it.isNotEmpty() }?.let { words ->
                Pattern.compile(words.joinToString("|", "\\b(", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE)
            }
        }
    }
}
