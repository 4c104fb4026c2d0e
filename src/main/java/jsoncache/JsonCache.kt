/*
 * Holds JSON objects in a process-wide, thread-safe map keyed by string, where a put replaces any
 * earlier value.
 */
package jsoncache

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

object JsonCache {

    private val cache = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun getCached(accessToken: String): JSONObject? {
        return cache.get(accessToken)
    }

    @JvmStatic
    fun putCached(key: String, value: JSONObject) {
        cache.put(key, value)
    }
}
