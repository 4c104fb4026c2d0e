package flipboard.service

import kj.e_2

/**
 * Subclassing keeps the generic Map type for JSON parsing.
 */
internal class MapTypeToken : e_2<Map<String, Any>>()
