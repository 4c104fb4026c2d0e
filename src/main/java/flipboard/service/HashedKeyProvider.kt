/*
 * Returns the FileUtil hash of the key with a fixed suffix appended.
 */
package flipboard.service

import app.common.FileUtil

class HashedKeyProvider(private val key: String) : () -> String {
    override fun invoke(): String {
        return FileUtil.hash(key + "SALT_PLACEHOLDER")
    }
}
