/*
 * Stores and pages through a SQLite table of viewed items, mapping each ViewHistoryEntity to one
 * row of seven columns and back. Writes go through an insertion adapter built once in the
 * constructor. It binds the entity's fields in column order and turns its item into JSON with the
 * shared converter. Reads run a parameterized query, walk the cursor and rebuild entities, parsing
 * that JSON with the same converter. All three public operations go through
 * CoroutinesRoom.execute, so they run as suspending calls against the RoomDatabase given to the
 * constructor.
 */
package flipboard.history;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import flipboard.model.FeedItem;
import flipboard.model.ValidItem;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.viewhistory.ViewHistoryDao;
import app.viewhistory.ViewHistoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

public final class ViewHistoryDao_Impl implements ViewHistoryDao {
    /**
     * Set once in the constructor and shared by the insertion adapter and every query and
     * transaction below.
     */
    private final RoomDatabase __db;

    /**
     * Built once and reused for every insert; its SQL text and bind method together define how an
     * entity becomes a row.
     */
    private final EntityInsertionAdapter<ViewHistoryEntity> __insertionAdapterOfViewHistoryEntity;

    /**
     * One converter instance serves both directions: toJson when binding placeholder 3 on insert,
     * and fromJson when reading valid_item back in both queries. A stored item only round-trips if
     * the two stay inverse of each other.
     */
    private final ValidItemJsonConverter converter = new ValidItemJsonConverter();

    public ViewHistoryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfViewHistoryEntity = new EntityInsertionAdapter<ViewHistoryEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means an insert whose id matches an existing row deletes that row and
                // writes the new one, since id is the primary key in the schema. Viewing the same
                // item again therefore replaces its row instead of failing.
                return "INSERT OR REPLACE INTO `view_history` (`id`,`time_viewed`,`valid_item`,`title`,`publisher_name`,`domain_name`,`item_type`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ViewHistoryEntity entity) {
                // Placeholder numbers are 1-based and follow the column list in the SQL above.
                // Each nullable string binds SQL NULL explicitly instead of going through
                // bindString.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getId());
                }
                // The view time is a primitive long, so it is bound directly with no null check.
                statement.bindLong(2, entity.getTimeViewedSeconds());
                // The item is stored as JSON text; if the converter yields null, the column is
                // bound as NULL.
                final String _tmp = converter.toJson(entity.getValidItem());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getTitle());
                }
                if (entity.getPublisherName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getPublisherName());
                }
                if (entity.getDomainName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getDomainName());
                }
                if (entity.getType() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getType());
                }
            }
        };
    }

    @Override
    public Object loadItems(final long time, final boolean after, final int limit,
            Continuation<? super List<ViewHistoryEntity>> $completion) {
        // The CASE picks the comparison inside SQL: placeholder 1 is the flag, 2 and 3 both carry
        // the time, and 4 is the row cap. Both comparisons are strict, so a row viewed exactly at
        // time is never returned. The caller can pass the last seen time_viewed to get the next
        // page without repeats. Example: time 1000, after false, limit 20 gives the 20 newest rows
        // before 1000. With after true the limit still keeps the newest matches, not the ones
        // closest to 1000.
        final String _sql = "\n"
                + "        select * from view_history\n"
                + "        where (CASE WHEN ? THEN time_viewed > ? ELSE time_viewed < ? END) \n"
                + "        order by time_viewed desc limit ? \n"
                + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        // SQLite has no boolean type, so the flag is bound as 1 or 0, which CASE WHEN reads as
        // true or false.
        _statement.bindLong(_argIndex, after ? 1L : 0L);
        _argIndex = 2;
        _statement.bindLong(_argIndex, time);
        _argIndex = 3;
        // The same time is bound twice because each branch of the CASE has its own placeholder.
        _statement.bindLong(_argIndex, time);
        _argIndex = 4;
        _statement.bindLong(_argIndex, limit);
        Object c;
        // The signal lets a cancelled coroutine stop the read; the false argument on the next line
        // means no transaction is opened around it.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // Under the Kotlin suspend convention the result is either the finished list or the
        // suspension marker, hence the Object type.
        c = CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ViewHistoryEntity>>( ) {
            @Override
            public List<ViewHistoryEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so the column order of select * does not
                    // matter; a missing column throws before any row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTimeViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_viewed");
                    final int _cursorIndexOfValidItem = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_item");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfPublisherName = CursorUtil.getColumnIndexOrThrow(_cursor, "publisher_name");
                    final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
                    final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
                    // getCount sizes the list up front; no matching rows gives an empty list, not
                    // null.
                    final List<ViewHistoryEntity> _result = new ArrayList<ViewHistoryEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final long _tmpTimeViewed;
                        _tmpTimeViewed = _cursor.getLong(_cursorIndexOfTimeViewed);
                        final String _tmpValidItem;
                        if (_cursor.isNull(_cursorIndexOfValidItem)) {
                            _tmpValidItem = null;
                        } else {
                            _tmpValidItem = _cursor.getString(_cursorIndexOfValidItem);
                        }
                        final ValidItem<FeedItem> _tmpValidItem_1;
                        // fromJson is called with null when the column is NULL; the value it
                        // returns then depends on the converter.
                        _tmpValidItem_1 = converter.fromJson(_tmpValidItem);
                        final String _tmpTitle;
                        if (_cursor.isNull(_cursorIndexOfTitle)) {
                            _tmpTitle = null;
                        } else {
                            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        }
                        final String _tmpPublisherName;
                        if (_cursor.isNull(_cursorIndexOfPublisherName)) {
                            _tmpPublisherName = null;
                        } else {
                            _tmpPublisherName = _cursor.getString(_cursorIndexOfPublisherName);
                        }
                        final String _tmpDomainName;
                        if (_cursor.isNull(_cursorIndexOfDomainName)) {
                            _tmpDomainName = null;
                        } else {
                            _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
                        }
                        final String _tmpItemType;
                        if (_cursor.isNull(_cursorIndexOfItemType)) {
                            _tmpItemType = null;
                        } else {
                            _tmpItemType = _cursor.getString(_cursorIndexOfItemType);
                        }
                        // Constructor arguments follow the table's column order, id first and
                        // item_type last.
                        final ViewHistoryEntity _item = new ViewHistoryEntity(_tmpId, _tmpTimeViewed, _tmpValidItem_1, _tmpTitle, _tmpPublisherName, _tmpDomainName, _tmpItemType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the pooled query released in finally, even if a
                    // read or a JSON conversion throws. The statement must not be used after
                    // release.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
        return c;
    }

    @Override
    public Object searchItems(final long time, final boolean after, final String query,
            final int limit, Continuation<? super List<ViewHistoryEntity>> $completion) {
        // Each LIKE wraps the query in % on both sides, so it matches the text anywhere in title,
        // publisher_name or domain_name, and a row passes if any one matches. SQLite LIKE ignores
        // ASCII case by default, and a % or _ typed in the query acts as a wildcard. The time
        // filter, order and limit then work as in loadItems, on placeholders 4 to 7.
        final String _sql = "\n"
                + "        select * from view_history \n"
                + "        where (title like '%' || ? || '%' OR publisher_name like '%' || ? || '%' OR domain_name like '%' || ? || '%') \n"
                + "        AND (CASE WHEN ? THEN time_viewed > ? ELSE time_viewed < ? END) \n"
                + "        order by time_viewed desc limit ?\n"
                + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
        int _argIndex = 1;
        // With a null query, '%' || NULL || '%' evaluates to NULL, so every LIKE is NULL, no row
        // passes the filter and the result is an empty list.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        // The query is bound three times, once per LIKE placeholder, in the order they appear in
        // the SQL.
        _argIndex = 2;
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        _argIndex = 3;
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        _argIndex = 4;
        // The flag moves to placeholder 4 here because the three search placeholders come first.
        _statement.bindLong(_argIndex, after ? 1L : 0L);
        _argIndex = 5;
        _statement.bindLong(_argIndex, time);
        _argIndex = 6;
        _statement.bindLong(_argIndex, time);
        _argIndex = 7;
        _statement.bindLong(_argIndex, limit);
        Object c;
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // Reading and mapping repeat loadItems exactly, so any change to the row-to-entity mapping
        // has to be made in both methods.
        c = CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ViewHistoryEntity>>() {
            @Override
            public List<ViewHistoryEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTimeViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_viewed");
                    final int _cursorIndexOfValidItem = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_item");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfPublisherName = CursorUtil.getColumnIndexOrThrow(_cursor, "publisher_name");
                    final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
                    final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
                    final List<ViewHistoryEntity> _result = new ArrayList<ViewHistoryEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final long _tmpTimeViewed;
                        _tmpTimeViewed = _cursor.getLong(_cursorIndexOfTimeViewed);
                        final String _tmpValidItem;
                        if (_cursor.isNull(_cursorIndexOfValidItem)) {
                            _tmpValidItem = null;
                        } else {
                            _tmpValidItem = _cursor.getString(_cursorIndexOfValidItem);
                        }
                        final ValidItem<FeedItem> _tmpValidItem_1;
                        _tmpValidItem_1 = converter.fromJson(_tmpValidItem);
                        final String _tmpTitle;
                        if (_cursor.isNull(_cursorIndexOfTitle)) {
                            _tmpTitle = null;
                        } else {
                            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        }
                        final String _tmpPublisherName;
                        if (_cursor.isNull(_cursorIndexOfPublisherName)) {
                            _tmpPublisherName = null;
                        } else {
                            _tmpPublisherName = _cursor.getString(_cursorIndexOfPublisherName);
                        }
                        final String _tmpDomainName;
                        if (_cursor.isNull(_cursorIndexOfDomainName)) {
                            _tmpDomainName = null;
                        } else {
                            _tmpDomainName = _cursor.getString(_cursorIndexOfDomainName);
                        }
                        final String _tmpItemType;
                        if (_cursor.isNull(_cursorIndexOfItemType)) {
                            _tmpItemType = null;
                        } else {
                            _tmpItemType = _cursor.getString(_cursorIndexOfItemType);
                        }
                        final ViewHistoryEntity _item = new ViewHistoryEntity(_tmpId, _tmpTimeViewed, _tmpValidItem_1, _tmpTitle, _tmpPublisherName, _tmpDomainName, _tmpItemType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
        return c;
    }

    @Override
    public Object insertItem(final ViewHistoryEntity entity, Continuation<? super Long> $completion) {
        final Object c;
        // true asks Room to run the block on its transaction executor; the explicit begin and end
        // below still wrap the insert.
        c = CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The insert commits only if setTransactionSuccessful is reached. An exception
                // from the insert skips that call, so endTransaction rolls the work back.
                __db.beginTransaction();
                try {
                    // Returns the rowid SQLite reports for the written row.
                    final long _result = __insertionAdapterOfViewHistoryEntity.insertAndReturnId(entity);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
        return c;
    }

    /**
     * Returns an empty list: the DAO asks the database for no extra type converters. The database
     * reports this list for the DAO in getRequiredTypeConverters.
     */
    public static List<Class<?>> getDependencies() {
        return Collections.emptyList();
    }
}
