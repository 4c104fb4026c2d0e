package flipboard.io

import flipboard.json.JsonUtils
import java.io.File
import java.lang.reflect.Type

/**
 * A key-value store on disk: each value is kept as JSON in its own file of [dir], named by its key.
 * A missing or unreadable entry reads as null.
 */
class FileCacheStore(private val dir: File) {

    private fun fileOf(key: String) = File(dir, key.replace('/', '_'))

    @Synchronized
    fun put(key: String, value: Any?) {
        dir.mkdirs()
        JsonUtils.writeToFile(value, fileOf(key))
    }

    @Synchronized
    fun <T> get(key: String, type: Class<T>): T? = fileOf(key).takeIf { it.exists() }?.let { JsonUtils.readFromFile(it, type) }

    @Synchronized
    fun <T> read(key: String, type: Type): T? = fileOf(key).takeIf { it.exists() }?.let { JsonUtils.readFromFileType<T>(it, type) }

    /** Every entry's JSON text by its file name. */
    @Synchronized
    fun getAll(): Map<String, String> = dir.listFiles().orEmpty().associate { it.name to it.readText() }

    @Synchronized
    fun remove(key: String) {
        fileOf(key).delete()
    }

    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
