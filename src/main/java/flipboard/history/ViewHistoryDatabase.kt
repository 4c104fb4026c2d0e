/*
 * A Room database for view history, held as one instance built lazily on the app context. Each
 * time it opens, a trigger is recreated that trims the table to the configured maximum after every
 * insert. Migration 1 to 2 adds columns and an index, then fills them by re-parsing each stored
 * item's JSON. Migration 2 to 3 recomputes publisher_name. Both migrations go through
 * updateAllItems, which deletes any row it could not parse or update.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import actions.CrashLogger
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import app.viewhistory.ViewHistoryDao
import app.viewhistory.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager

abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract val viewHistoryDao: ViewHistoryDao

    @JvmName("viewHistoryDaoOf")
    fun getViewHistoryDao() = viewHistoryDao

    companion object {
        /**
         * The instance is built once, on the first read of getInstance or instance. Kotlin's
         * default lazy is synchronized.
         */
        private val database: ViewHistoryDatabase by lazy {
            with (FlipboardManager.instance.appContext) {
                Room.databaseBuilder(this, ViewHistoryDatabase::class.java, "view_history_database")
                    .addCallback(trimTriggerCallback)
                    .addMigrations(migration1To2)
                    .addMigrations(migration2To3)
                    .build()
            }
        }

        fun getInstance(): ViewHistoryDatabase {
            return database
        }

        @get:JvmName("instanceValue")
        val instance get() = getInstance()

        private val trimTriggerCallback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // The drop is needed because the create uses IF NOT EXISTS. Without it, a trigger
                // built with an older limit would stay in place.
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(trimTriggerSql)
            }
        }

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                with (database) {
                    beginTransaction()
                    // The new text columns default to null, while item_type is NOT NULL with an
                    // empty default so existing rows stay valid.
                    execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                    execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                    execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                    execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                    execSQL("CREATE INDEX type_index ON view_history(item_type)")
                    setTransactionSuccessful()
                    endTransaction()

                    // The new columns are filled only after the schema change is committed, in a
                    // separate transaction inside updateAllItems.
                    updateAllItems(database) { values: ContentValues, validItem: ValidItem<FeedItem> ->
                        values.put("title", ViewHistoryHelper.getItemTitle(validItem))
                        values.put("publisher_name", ViewHistoryHelper.getAuthorName(validItem))
                        values.put("domain_name", validItem.sourceDomain)
                        values.put("item_type", validItem.type)
                    }
                }
            }
        }

        private val migration2To3 = object: Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                updateAllItems(database) { values: ContentValues, validItem: ValidItem<FeedItem> ->
                    values.put("publisher_name", ViewHistoryHelper.getAuthorName(validItem))
                }
            }
        }

        /**
         * Reads every row, parses its valid_item JSON and lets updater fill in the values, then
         * updates that row by id. Failures are logged, and the failing rows are removed at the
         * end.
         */
        private fun updateAllItems(db: SupportSQLiteDatabase, updater: (ContentValues, ValidItem<FeedItem>) -> Unit) {
            val values = ContentValues()
            val converter = ValidItemJsonConverter()
            db.query(viewHistoryQuery).use { cursor ->
                db.beginTransaction()
                val idColumnName = "id"
                val successfulIds = ArrayList<String>()
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow(idColumnName))
                        val itemJson = cursor.getString(cursor.getColumnIndex("valid_item"))
                        val item = converter.fromJson(itemJson)
                        // One ContentValues is reused, so it is cleared to keep the previous row's
                        // values out of this update.
                        values.clear()

                        try {
                            updater.invoke(values, item)
                            db.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "$idColumnName=?", arrayOf(id))
                            successfulIds.add(id)
                        } catch (e: Exception) {
                            CrashLogger.logException(e)
                        }
                    } catch (e: Exception) {
                        // This outer catch covers a missing column or a JSON that the converter
                        // rejects with JsonParseException, so that row's id is never recorded.
                        CrashLogger.logException(e)
                    }
                }

                if (successfulIds.isNotEmpty()) {
                    // For example, three successful ids give "id NOT IN (?,?,?)", because two
                    // copies of "?," are followed by "?)".
                    val whereClause = "$idColumnName NOT IN (" + "?,".repeat(successfulIds.size - 1) + "?)"
                    db.delete("view_history", whereClause, successfulIds.toTypedArray())
                } else {
                    // When no row succeeded, which includes an empty table, every row is removed.
                    // An empty NOT IN list cannot be built, hence this separate branch.
                    db.execSQL("DELETE FROM view_history")
                }
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }

        private val viewHistoryQuery = object : SupportSQLiteQuery {
            override fun getSql(): String {
                return "SELECT * FROM view_history"
            }

            override fun bindTo(program: SupportSQLiteProgram) {
                // No arguments to bind
            }

            override fun getArgCount(): Int {
                return 0
            }
        }

        /**
         * After each insert, the trigger keeps only the newest rows by time_viewed. For example,
         * with a limit of 100, the 101st insert removes the oldest row. The limit is read from
         * config once, when this string is built.
         */
        private val trimTriggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${ConfigManager.getConfig().historyMaxItemCount});
            END;
        """.trimIndent()
    }
}
