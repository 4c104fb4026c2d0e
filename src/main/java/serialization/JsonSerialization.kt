package serialization

import flipboard.json.JsonUtils

/** This object as JSON, or null when it cannot be written as JSON. */
fun Any.toJsonOrNull(): String? = try {
    JsonUtils.toJson(this)
} catch (e: Exception) {
    null
}
