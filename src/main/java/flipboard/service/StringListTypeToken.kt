package flipboard.service

import kj.e_2

/**
 * Subclassing keeps the List<String> element type for JSON parsing.
 */
internal class StringListTypeToken : e_2<List<String>>()
