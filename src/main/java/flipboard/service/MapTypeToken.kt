/*
 * Gson type token that captures Map<String, Any>, so the generic type is available when parsing.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any>>()
