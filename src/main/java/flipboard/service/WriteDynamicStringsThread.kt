/*
 * Writes the given map as JSON to the given file on its own named thread, which the
 * localized-strings loader starts.
 */
package flipboard.service

import flipboard.json.JsonUtils
import java.io.File

internal class WriteDynamicStringsThread(private val map: Map<String, Any>,
                                         private val file: File) : Thread("write-localized-dynamicstrings") {

    override fun run() {
        JsonUtils.writeToFile(map, file)
    }
}
