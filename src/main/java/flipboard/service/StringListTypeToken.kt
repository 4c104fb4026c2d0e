/*
 * Gson type token that captures List<String>, so the element type is available at runtime.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken

internal class StringListTypeToken : TypeToken<List<String>>()
