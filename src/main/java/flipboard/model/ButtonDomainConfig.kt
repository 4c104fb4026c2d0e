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
    val requireDisclaimer: Boolean = false,
    /** The query parameter that carries the publisher reference, the hosts it applies to, and the reference for each source domain ("*" for any). */
    val pubRefParam: String? = null,
    val domains: List<String>? = null,
    val pubRefMapping: Map<String, String>? = null
) : Subscription() {
    fun shouldOpenWithButton(domain: String?, path: String, query: Map<String, String?>): Boolean {
        if (domain == null || !(domain == this.domain || domain.endsWith(".${this.domain}"))) return false
        if (pathPrefixes != null && pathPrefixes.none { path.startsWith(it) }) return false
        return queryParameter == null || query[queryParameter] != null
    }
}
