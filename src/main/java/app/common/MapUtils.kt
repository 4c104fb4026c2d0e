package app.common

/**
 * The map nested under [key] of a parsed JSON object; a missing value, or one that is not an
 * object, gives an empty map.
 */
@Suppress("UNCHECKED_CAST")
fun getMapValue(map: Map<String, Any?>, key: String): MutableMap<String, Any?> =
    (map[key] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
