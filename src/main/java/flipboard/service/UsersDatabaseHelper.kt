/*
 * Creates and migrates the SQLite database users-v6.db, which holds accounts, sections, user state
 * and a table the caller defines. onCreate builds the current schema in one step. onUpgrade picks
 * a migration path from the old version alone and replays every schema step added after that
 * version. The version passed to the constructor decides when SQLiteOpenHelper calls onUpgrade.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import actions.CrashLogger
import flipboard.util.FlipLog

/**
 * The table string is appended directly after CREATE TABLE, so it must hold both the table name
 * and its column list.
 */
class UsersDatabaseHelper(version: Int, private val table: String, context: Context) : SQLiteOpenHelper(context, "users-v6.db", null, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + table)
        sqLiteDatabase.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        sqLiteDatabase.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, " + "remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, " + "descriptor BLOB)")
        sqLiteDatabase.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Kotlin's when does not fall through, so each branch repeats every later step in full,
        // and a new schema step must be added to every branch it applies to. newVersion is
        // ignored, and an old version outside 4 to 9 runs no migration.
        when (oldVersion) {
            // From version 4: metaData and descriptor columns on sections and accounts, then the
            // extra table, then boards is dropped.
            4 -> {
                sqLiteDatabase.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                if (FlipLog.mainLogger.loggingEnabled) {
                    Log.i(FlipLog.registry.defaultTag, "Added metaData BLOBs to accounts and sections")
                }
                sqLiteDatabase.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLogger.loggingEnabled) {
                    Log.i(FlipLog.registry.defaultTag, "Added descriptor to sections")
                }

                sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLogger.loggingEnabled) {
                    Log.i(FlipLog.registry.defaultTag, "Added descriptor to accounts")
                }

                // A failure to create the extra table is logged and the migration carries on; a
                // failure in an ALTER statement is not caught and ends the upgrade.
                try {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (FlipLog.mainLogger.loggingEnabled) {
                        Log.i(FlipLog.registry.defaultTag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    CrashLogger.logException(e)
                }

                // IF EXISTS keeps this step from failing when boards is already gone.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS boards")
            }
            // From version 5, metaData is not added; only the descriptor columns are.
            5 -> {
                sqLiteDatabase.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLogger.loggingEnabled) {
                    Log.i(FlipLog.registry.defaultTag, "Added descriptor to sections")
                }

                sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLogger.loggingEnabled) {
                    Log.i(FlipLog.registry.defaultTag, "Added descriptor to accounts")
                }

                try {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (FlipLog.mainLogger.loggingEnabled) {
                        Log.i(FlipLog.registry.defaultTag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    CrashLogger.logException(e)
                }

                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS boards")
            }
            // From version 6, only accounts gets a descriptor column. For example, upgrading a
            // version 6 database adds that column, creates the extra table and drops boards.
            6 -> {
                sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.mainLogger.loggingEnabled) {
                    Log.i(FlipLog.registry.defaultTag, "Added descriptor to accounts")
                }

                try {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (FlipLog.mainLogger.loggingEnabled) {
                        Log.i(FlipLog.registry.defaultTag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    CrashLogger.logException(e)
                }

                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS boards")
            }
            7 -> {
                try {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    if (FlipLog.mainLogger.loggingEnabled) {
                        Log.i(FlipLog.registry.defaultTag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    CrashLogger.logException(e)
                }

                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS boards")
            }
            8, 9 -> sqLiteDatabase.execSQL("DROP TABLE IF EXISTS boards")
        }
    }
}
