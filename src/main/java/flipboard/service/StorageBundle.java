package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One unit of work on a table of the app's database. FlipboardManager.runInTable sets db and table
 * and calls execute() inside a transaction, then onComplete() once it has ended. The helpers work
 * on that table, and the column readers on the row the cursor of the last query stands on.
 */
public abstract class StorageBundle {
    public SQLiteDatabase db;
    public String table;
    protected Cursor cursor;

    protected abstract void execute();

    protected void onComplete() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    protected void query(String sql, String... args) {
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.rawQuery(sql, args);
    }

    protected boolean update(ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args) > 0;
    }

    protected long insert(ContentValues values) {
        return db.insert(table, null, values);
    }

    protected int delete(String where, String[] args) {
        return db.delete(table, where, args);
    }

    protected boolean tableExists(String name) {
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name})) {
            return tables.moveToFirst();
        }
    }

    public byte[] getBlob(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getBlob(index);
    }

    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public long getLong(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    public int getInt(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public boolean getBoolean(String column) {
        return getInt(column) != 0;
    }
}
