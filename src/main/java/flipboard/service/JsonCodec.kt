/*
 * Adapts JsonUtils to the goldengate JsonSerializer interface, delegating both serializing to a
 * string and parsing into a given class.
 */
package flipboard.service

import flipboard.json.JsonUtils

class JsonCodec : com.flipboard.goldengate.JsonSerializer {

    override fun <T : Any?> toJson(obj: T): String {
        return JsonUtils.toJson(obj)
    }

    override fun <T> fromJson(serialized: String, type: Class<T>): T {
        return JsonUtils.fromJson(serialized, type)
    }
}
