package app.common

import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Small file, collection and value helpers. */
object FileUtil {

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }

    /** Deletes [file], and everything in it when it is a directory. */
    @JvmStatic
    fun delete(file: File?): Boolean = file?.deleteRecursively() ?: false

    /** The map stored under [key] in [map], or null when there is none. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getMap(map: Map<String, Any?>?, key: String?): Map<String, Any>? = map?.get(key) as? Map<String, Any>

    /** The SHA-1 of [value], as lower-case hex. */
    @JvmStatic
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    /** [json] indented for reading; text that is not JSON comes back as it is. */
    @JvmStatic
    fun prettyJson(json: String?): String {
        val text = json?.trim() ?: return ""
        return try {
            if (text.startsWith("[")) JSONArray(text).toString(2) else JSONObject(text).toString(2)
        } catch (e: Exception) {
            text
        }
    }
}
