// Stand-in for SQLCipher for Android: the query builder, handing on to Android's SQLiteQueryBuilder.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/**
 * Only setTables, appendWhere and one query overload exist here, unlike SQLCipher's builder, which
 * also offers distinct queries, projection maps and limits.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        try {
            return SQLiteDatabase.cursor(mBuilder.query(db.mDb, projectionIn, selection, selectionArgs,
                    groupBy, having, sortOrder));
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.error(e);
        }
    }
}
