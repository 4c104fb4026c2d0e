/*
 * Deletes a user's rows from storage by matching the uid column, then logs how many rows went and
 * from which table.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog

internal class DeleteUserRowsTask(private val user: User2, private val manager: FlipboardManager, private val table: String) : StorageBundle() {
    override fun execute() {
        // The uid is passed as a bound argument for the single placeholder.
        val nDeleted = this.delete("uid = ?", arrayOf(user.uid))
        val log = manager.logger
        if (log.loggingEnabled) {
            Log.i(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, "Deleted " + nDeleted + " rows for user " + user + " from table " + table)
        }
    }
}
