package toolbox

import java.security.MessageDigest
import java.util.Locale

/**
 * Plain helpers: hashing, typed reads from loosely typed maps (parsed JSON), and byte sizes.
 */
object JavaUtil {
    /** The SHA-1 of the UTF-8 bytes of [text], as 40 lower-case hex digits; null for null. */
    @JvmStatic
    fun sha1(text: String?): String? {
        if (text == null) {
            return null
        }
        val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xff) }
    }

    /** A Boolean value, or the text "true"/"false"; anything else gives [default]. */
    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, default: Boolean): Boolean =
        when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: default
            else -> default
        }

    /** The value as text, or [default] when the key is absent or null. */
    @JvmStatic
    fun getString(map: Map<String, Any?>?, key: String, default: String?): String? =
        map?.get(key)?.toString() ?: default

    /** A byte count in the largest unit that keeps it at 1 or more: "512B", "1.5KB", "2.0GB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) {
            return "${bytes}B"
        }
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit])
    }
}
