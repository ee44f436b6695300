// Stand-in for SQLCipher for Android: SQLCipher's native library can't load on this JVM, so this database hands on
// to Android's own SQLite (android.database.sqlite, run by Robolectric). The passphrase is taken but not applied:
// the file is NOT encrypted. loadLibs does nothing. Android's SQLite errors come out as net.sqlcipher.SQLException.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    /** Cursor factory type of the helper's constructor (only null is passed). */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw error(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return cursor(mDb.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw error(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw error(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw error(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw error(e);
        }
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    static SQLException error(android.database.SQLException e) {
        return new SQLException(e.getMessage(), e);
    }

    static Cursor cursor(android.database.Cursor cursor) {
        return new CipherCursor(cursor);
    }

    private static final class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
