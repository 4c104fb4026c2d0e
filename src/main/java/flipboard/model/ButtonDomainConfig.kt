package flipboard.model

import base.Subscription

/**
 * A publisher domain whose links may open through the Button SDK: only paths under one of
 * pathPrefixes (all paths when none is given) and, when queryParameter is set, only links that
 * carry it.
 */
class ButtonDomainConfig(
    val domain: String = "",
    val pathPrefixes: List<String>? = null,
    val queryParameter: String? = null,
    val requireDisclaimer: Boolean = false
) : Subscription() {
    fun shouldOpenWithButton(domain: String?, path: String, query: Map<String, String?>): Boolean {
        if (domain == null || !(domain == this.domain || domain.endsWith(".${this.domain}"))) return false
        if (pathPrefixes != null && pathPrefixes.none { path.startsWith(it) }) return false
        return queryParameter == null || query[queryParameter] != null
    }
}
