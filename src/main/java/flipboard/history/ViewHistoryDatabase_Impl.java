package flipboard.history;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import e2.a_2;
import e2.b_2;

import f2.c_2;

import g2.g_2;
import g2.h_2;

import viewhistory.ViewHistoryDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding a single table, view_history, at schema version 3; the DAO is created
 * lazily and shared by all callers.
 */
public final class ViewHistoryDatabase_Impl extends ViewHistoryDatabase {
    private volatile ViewHistoryDao viewHistoryDao;

    @Override
    public ViewHistoryDao getViewHistoryDao() {
        ViewHistoryDao _viewHistoryDao;
        // Fast path without locking; the field is volatile, so a DAO built on another thread is
        // seen fully constructed here.
        if (viewHistoryDao != null) {
            return viewHistoryDao;
        } else {
            synchronized(this) {
                // Checked again under the lock so two threads racing past the first check still
                // build only one DAO.
                if(viewHistoryDao == null) {
                    viewHistoryDao = new ViewHistoryDao_Impl(this);
                }
                _viewHistoryDao = viewHistoryDao;
            }
            return _viewHistoryDao;
        }
    }

    @Override
    public void f() {
        super.c();
        final g_2 _db = super.n().U0();
        try {
            super.e();
            _db.J("DELETE FROM `view_history`");
            super.D();
        } finally {
            super.j();
            // The checkpoint runs after the transaction ends, whether or not the delete succeeded,
            // so WAL pages from the delete are copied back into the main file.
            _db.W0("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is skipped while a transaction is still open on this connection, because
            // SQLite refuses VACUUM inside a transaction.
            if (!_db.h1()) {
                _db.J("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker h() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only view_history is tracked, with no shadow tables or views, so observers are notified
        // only for changes to this table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "view_history");
    }

    @Override
    protected h_2 i(DatabaseConfiguration config) {
        // The 3 passed here is the schema version; bumping it without a migration falls back to
        // the drop-and-recreate path below.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void a(g_2 db) {
                db.J("CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.J("CREATE INDEX IF NOT EXISTS `date_index` ON `view_history` (`time_viewed`)");
                db.J("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)");
                db.J("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash written here must equal the first hash passed to
                // RoomOpenHelper, or opening an existing file fails the identity check.
                db.J("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a7210a0e52e32f0d1ae6091ae1b117c2')");
            }

            @Override
            public void b(g_2 db) {
                // Dropping and recreating the table discards every stored history row; this path
                // runs only when the schema is rebuilt destructively.
                db.J("DROP TABLE IF EXISTS `view_history`");
                if (g != null) {
                    for (int _i = 0, _size = g.size(); _i < _size; _i++) {
                        g.get(_i).b(db);
                    }
                }
            }

            @Override
            protected void c(g_2 db) {
                if (g != null) {
                    for (int _i = 0, _size = g.size(); _i < _size; _i++) {
                        g.get(_i).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                // The open connection is stored before the callbacks below run, so they see a
                // database that is ready to use.
                a_5 = db;
                w(db);
                if (g != null) {
                    for (int _i = 0, _size = g.size(); _i < _size; _i++) {
                        g.get(_i).c(db);
                    }
                }
            }

            @Override
            public void e(g_2 db) {
            }

            @Override
            public void f(g_2 db) {
                c_2.b(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult g(g_2 db) {
                final HashMap<String, f2.g_2.a_2> _columnsViewHistory = new HashMap<String, f2.g_2.a_2>(7);
                _columnsViewHistory.put("id", new f2.g_2.a_2("id", "TEXT", true, 1, null, 1));
                _columnsViewHistory.put("time_viewed", new f2.g_2.a_2("time_viewed", "INTEGER", true, 0, null, 1));
                _columnsViewHistory.put("valid_item", new f2.g_2.a_2("valid_item", "TEXT", true, 0, null, 1));
                _columnsViewHistory.put("title", new f2.g_2.a_2("title", "TEXT", false, 0, null, 1));
                _columnsViewHistory.put("publisher_name", new f2.g_2.a_2("publisher_name", "TEXT", false, 0, null, 1));
                _columnsViewHistory.put("domain_name", new f2.g_2.a_2("domain_name", "TEXT", false, 0, null, 1));
                _columnsViewHistory.put("item_type", new f2.g_2.a_2("item_type", "TEXT", true, 0, null, 1));
                final HashSet<f2.g_2.b_2> _foreignKeysViewHistory = new HashSet<f2.g_2.b_2>(0);
                final HashSet<f2.g_2.d_2> _indicesViewHistory = new HashSet<f2.g_2.d_2>(2);
                // Index names, columns and ASC order must match the CREATE INDEX statements above,
                // or validation reports a mismatch.
                _indicesViewHistory.add(new f2.g_2.d_2("date_index", false, Arrays.asList("time_viewed"), Arrays.asList("ASC")));
                _indicesViewHistory.add(new f2.g_2.d_2("type_index", false, Arrays.asList("item_type"), Arrays.asList("ASC")));
                final f2.g_2 _infoViewHistory = new f2.g_2("view_history", _columnsViewHistory, _foreignKeysViewHistory, _indicesViewHistory);
                final f2.g_2 _existingViewHistory = f2.g_2.a(db, "view_history");
                // Any difference in columns, nullability, primary key or indices between the
                // expected and actual table fails the open with both descriptions in the message.
                if (!_infoViewHistory.equals(_existingViewHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "view_history(flipboard.history.ViewHistoryEntity).\n"
                            + " Expected:\n" + _infoViewHistory + "\n"
                            + " Found:\n" + _existingViewHistory);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a7210a0e52e32f0d1ae6091ae1b117c2", "a5547ce7c51a8b759c490c0c1b14841f");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
        final h_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<b_2> k(Map<Class<? extends a_2>, a_2> autoMigrationSpecs) {
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends a_2>> p() {
        final HashSet<Class<? extends a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends a_2>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> q() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ViewHistoryDao.class, ViewHistoryDao_Impl.getDependencies());
        return _typeConvertersMap;
    }
}
