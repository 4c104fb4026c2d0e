package flipboard.service

import flipboard.json.JsonUtils

/**
 * Delegates both directions to JsonUtils, so its settings decide the wire format.
 */
class JsonCodec : com.flipboard.goldengate.d_2 {

    override fun <T : Any?> b(obj: T): String {
        return JsonUtils.toJson(obj)
    }

    override fun <T> a(serialized: String, type: Class<T>): T {
        return JsonUtils.fromJson(serialized, type)
    }
}
