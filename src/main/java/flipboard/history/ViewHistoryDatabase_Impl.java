/*
 * Builds and checks the SQLite schema behind ViewHistoryDatabase and hands out its single DAO.
 * createOpenHelper wraps a schema delegate in a RoomOpenHelper. On a new file it creates the
 * view_history table, its two indexes and the identity table. On open it compares the live table
 * with the expected columns and indexes and starts change tracking. The DAO is built lazily once
 * per database instance and uses this database for all its work.
 */
package flipboard.history;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.viewhistory.ViewHistoryDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ViewHistoryDatabase_Impl extends ViewHistoryDatabase {
    /**
     * volatile, so a DAO stored by one thread is fully visible to other threads that read the
     * field without the lock.
     */
    private volatile ViewHistoryDao viewHistoryDao;

    @Override
    public ViewHistoryDao getViewHistoryDao() {
        ViewHistoryDao _viewHistoryDao;
        // Double-checked: the unlocked read serves the usual case, and the second check under the
        // lock stops two threads from each building a DAO.
        if (viewHistoryDao != null) {
            return viewHistoryDao;
        } else {
            synchronized(this) {
                if(viewHistoryDao == null) {
                    viewHistoryDao = new ViewHistoryDao_Impl(this);
                }
                _viewHistoryDao = viewHistoryDao;
            }
            return _viewHistoryDao;
        }
    }

    @Override
    public void clearAllTables() {
        // Fails when called on the main thread, since the delete, checkpoint and VACUUM below all
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `view_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the transaction ends, a full WAL checkpoint writes logged pages into the main
            // file and VACUUM then shrinks it. VACUUM cannot run inside a transaction, so it is
            // skipped while a caller's outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views point at other tables, so both maps are empty and only
        // view_history is watched for changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "view_history");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // 3 is the schema version this delegate describes. The first string passed after it is the
        // identity value that createAllTables writes; RoomOpenHelper compares the stored value
        // with it on later opens.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The columns, nullability and key here must match onValidateSchema below exactly,
                // or opening an existing file fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // time_viewed is the column the DAO's queries filter and sort on; item_type gets
                // its own index below.
                db.execSQL("CREATE INDEX IF NOT EXISTS `date_index` ON `view_history` (`time_viewed`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the identity value into a single row, so running this again replaces that
                // row instead of adding another.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a7210a0e52e32f0d1ae6091ae1b117c2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // On the destructive path the table is dropped and each registered callback is
                // notified.
                db.execSQL("DROP TABLE IF EXISTS `view_history`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database and invalidation tracker are set up before user callbacks run, so
                // those callbacks can already query and observe tables.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Removes FTS sync triggers after a migration; the schema created above defines no
                // FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsViewHistory = new HashMap<String, TableInfo.Column>(7);
                // Column arguments: name, type, not-null flag, primary-key position (1 only for
                // id, 0 elsewhere), and no default value.
                _columnsViewHistory.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsViewHistory.put("time_viewed", new TableInfo.Column("time_viewed", "INTEGER", true, 0, null, 1));
                _columnsViewHistory.put("valid_item", new TableInfo.Column("valid_item", "TEXT", true, 0, null, 1));
                _columnsViewHistory.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsViewHistory.put("publisher_name", new TableInfo.Column("publisher_name", "TEXT", false, 0, null, 1));
                _columnsViewHistory.put("domain_name", new TableInfo.Column("domain_name", "TEXT", false, 0, null, 1));
                _columnsViewHistory.put("item_type", new TableInfo.Column("item_type", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysViewHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesViewHistory = new HashSet<TableInfo.Index>(2);
                _indicesViewHistory.add(new TableInfo.Index("date_index", false, Arrays.asList("time_viewed"), Arrays.asList("ASC")));
                _indicesViewHistory.add(new TableInfo.Index("type_index", false, Arrays.asList("item_type"), Arrays.asList("ASC")));
                final TableInfo _infoViewHistory = new TableInfo("view_history", _columnsViewHistory, _foreignKeysViewHistory, _indicesViewHistory);
                final TableInfo _existingViewHistory = TableInfo.read(db, "view_history");
                // Any difference in columns, nullability, keys or indexes from the file's actual
                // table fails validation, and the message shows both the expected and the found
                // description.
                if (!_infoViewHistory.equals(_existingViewHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "view_history(flipboard.history.ViewHistoryEntity).\n"
                            + " Expected:\n" + _infoViewHistory + "\n"
                            + " Found:\n" + _existingViewHistory);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a7210a0e52e32f0d1ae6091ae1b117c2", "a5547ce7c51a8b759c490c0c1b14841f");
        // Builds the platform helper from the configured factory, the file name and this callback;
        // no file is opened until a database is first requested.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations are declared, so the list is empty.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The DAO maps to an empty list of converter classes, so no converter has to be supplied
        // when the database is built.
        _typeConvertersMap.put(ViewHistoryDao.class, ViewHistoryDao_Impl.getDependencies());
        return _typeConvertersMap;
    }
}
