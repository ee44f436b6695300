/*
 * Exposes the SQLCipher-encrypted instruments and keys tables through content URIs, routing each
 * call by its UriMatcher code: the bare path addresses the whole table and a numeric trailing
 * segment narrows it to one "_id". Every database handle comes from CalibrationSQLCipherHelper
 * with the passphrase from Utils.getHardwareData(). query, insert and bulkInsert reopen the
 * database on each call, while delete and update use the calibrationDB field as last assigned.
 * Each write calls notifyChange on the request URI, reaching cursors that query registered on it.
 */
package com.calsator.catapp.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class CalibrationProvider extends ContentProvider {

    private static final String AUTHORITY = "com.calsator.provider";
    private static final int CALIBRATION = 1; // especifica todos los instrumentos
    private static final int CALIBRATION_ID = 2; // especifica un instrumento concreto
    private static final int CALIBRATION_POINTS = 3;
    private static final int CALIBRATION_POINTS_ID = 4;
    private static final int KEYS = 5; // for keys
    private static final int KEYS_ID = 6; // for keys

    public static final Uri CONTENT_URI_DATA = Uri.parse("content://" + AUTHORITY + "/calibrationdata");
    public static final Uri CONTENT_URI_KEYS = Uri.parse("content://" + AUTHORITY + "/keys");

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher =  new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "calibrationdata", CALIBRATION);
        // The # wildcard matches only digits, so for the path calibrationdata/42 the matcher
        // yields CALIBRATION_ID and getPathSegments().get(1) is "42", which later code takes as
        // the row key.
        uriMatcher.addURI(AUTHORITY, "calibrationdata/#", CALIBRATION_ID);
        uriMatcher.addURI(AUTHORITY, "keys", KEYS);
        uriMatcher.addURI(AUTHORITY, "keys/#", KEYS_ID);
    }

    private CalibrationSQLCipherHelper calibrationSQLCipherHelper;
    private SQLiteDatabase calibrationDB;

    @Override
    public boolean onCreate() {
        calibrationSQLCipherHelper = new CalibrationSQLCipherHelper(getContext());
        // Opens the database, letting the helper create or upgrade it first if needed; a null
        // handle makes onCreate report failure.
        calibrationDB = calibrationSQLCipherHelper.getWritableDatabase(Utils.getHardwareData());
        return (calibrationDB != null);
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Only the whole-instruments URI gets the batched path; every other URI goes to the base
        // ContentProvider.bulkInsert, which calls insert once per value.
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case CALIBRATION:
                SQLiteDatabase sqlDB = calibrationSQLCipherHelper.getWritableDatabase(Utils.getHardwareData());
                // One transaction makes the batch all-or-nothing: if any insert throws,
                // setTransactionSuccessful is skipped and endTransaction in finally rolls back
                // every row inserted so far.
                sqlDB.beginTransaction();
                try {
                    for (ContentValues val : values) {
                        // insertOrThrow raises on a failure such as a missing NOT NULL column, but
                        // a repeated item_issue replaces the stored row instead, so three values
                        // where one repeats a stored item_issue return 3 while the table grows by
                        // 2.
                        long id = sqlDB.insertOrThrow(CalibrationDB.INSTRUMENTS_TABLE, null, val);
                        if (id <= 0) {
                            throw new SQLException("Fallo al insertar fila en " + uri);
                        }
                    }
                    sqlDB.setTransactionSuccessful();
                    try {
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (NullPointerException npe) {
                        Crashlytics.logException(npe);
                    }
                    return values.length;
                } finally {
                    sqlDB.endTransaction();
                }
            default:
                return super.bulkInsert(uri, values);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Conectar a la base de datos
        calibrationDB = calibrationSQLCipherHelper.getReadableDatabase(Utils.getHardwareData());
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case CALIBRATION:
                queryBuilder.setTables(CalibrationDB.INSTRUMENTS_TABLE);
                break;
            case CALIBRATION_ID:
                queryBuilder.setTables(CalibrationDB.INSTRUMENTS_TABLE);
                // The builder ANDs this with the caller's where, so path calibrationdata/42 with
                // where "tag_uid = ?" selects only rows matching both "_id = 42" and the tag.
                queryBuilder.appendWhere(CalibrationDB.CERTIFICATE_ID_FIELD + " = "
                        + uri.getPathSegments().get(1));
                break;
            case KEYS:
                queryBuilder.setTables(CalibrationDB.KEYS_TABLE);
                break;
            case KEYS_ID:
                queryBuilder.setTables(CalibrationDB.KEYS_TABLE);
                queryBuilder.appendWhere(CalibrationDB.KEYS_ID_FIELD + " = "
                        + uri.getPathSegments().get(1));
                break;
            default:
                Log.w("ResultsProvider", "Unsupported URI: " + uri);
                throw new IllegalArgumentException("Unkown URI: " + uri);
        }
        // Si no se especifica orden, por defecto se usa DEFAULT_SORT_ORDER
        String orderBy;
        if (sortOrder == null || sortOrder.equals("")) {
            orderBy = CalibrationDB.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }
        Cursor c = queryBuilder.query(calibrationDB, projection, where, whereArgs,
                null, null, orderBy);
        try {
            // getContext() may be null, hence the caught NullPointerException; registering the
            // request URI lets this cursor observe the notifyChange calls the write methods make.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (NullPointerException npe) {
            Crashlytics.logException(npe);
        }
        // Devolver cursor implica que se podrá recorrer la tabla resultante
        return c;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CALIBRATION: // General
                return "vnd.android.cursor.dir/vnd.com.calsator.calibrationdata";
            case CALIBRATION_ID: // Solo un certificado
                return "vnd.android.cursor.item/vnd.com.calsator.calibrationdata";
            case KEYS: // KEYS
                return "vnd.android.cursor.dir/vnd.com.calsator.keys";
            case KEYS_ID: // KEYS
                return "vnd.android.cursor.item/vnd.com.calsator.keys";
            default:
                Log.w("CATProvider", "Unsupported URI: " + uri);
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        calibrationDB = calibrationSQLCipherHelper.getWritableDatabase(Utils.getHardwareData());
        long rowId;
        switch (uriMatcher.match(uri)) {
            case CALIBRATION:
            // An id in the URI is ignored: both codes insert a new row whose key comes from the
            // autoincrement column.
            case CALIBRATION_ID:
                rowId = calibrationDB.insert(CalibrationDB.INSTRUMENTS_TABLE, null, values);
                // insert returns -1 on failure instead of throwing, so a negative id falls through
                // to the SQLException at the end of the method.
                if (rowId >= 0) {
                    // The returned URI is the base URI plus the new key, e.g. row 17 gives
                    // calibrationdata/17, while the notification uses the URI the caller passed.
                    Uri uriInstrument = ContentUris.withAppendedId(CONTENT_URI_DATA, rowId);
                    try {
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (NullPointerException npe) {
                        Crashlytics.logException(npe);
                    }
                    return uriInstrument;
                }
                break;
            case KEYS:
                rowId = calibrationDB.insert(CalibrationDB.KEYS_TABLE, null, values);
                if (rowId >= 0) {
                    Uri uriInstrument = ContentUris.withAppendedId(CONTENT_URI_KEYS, rowId);
                    try {
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (NullPointerException npe) {
                        Crashlytics.logException(npe);
                    }
                    return uriInstrument;
                }
                break;
        }
        // KEYS_ID and unmatched URIs reach this line directly, so they also end in SQLException
        // rather than IllegalArgumentException.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case CALIBRATION:
                // Runs on the calibrationDB field without reopening, so it depends on onCreate or
                // an earlier call having assigned it; a null where removes every row of the table.
                count = calibrationDB.delete(
                        CalibrationDB.INSTRUMENTS_TABLE,
                        where,
                        whereArgs);
                break;
            case CALIBRATION_ID:
                String segment = uri.getPathSegments().get(1);
                // For a row URI the id condition always applies and the caller's where only
                // narrows it: where "demo_data = 1" on path calibrationdata/42 becomes "_id = 42
                // AND (demo_data = 1)", and a null or empty where leaves just "_id = 42".
                count = calibrationDB.delete(
                        CalibrationDB.INSTRUMENTS_TABLE,
                        CalibrationDB.CERTIFICATE_ID_FIELD + " = " + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            case KEYS:
                count = calibrationDB.delete(
                        CalibrationDB.KEYS_TABLE, where, whereArgs);
                break;
            case KEYS_ID:
                String idSegment = uri.getPathSegments().get(1);
                count = calibrationDB.delete(
                        CalibrationDB.KEYS_TABLE,
                        CalibrationDB.KEYS_ID_FIELD + " = " + idSegment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unkown URI " + uri);
        }
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (NullPointerException npe) {
            Crashlytics.logException(npe);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Starts at 0 because the default branch assigns nothing: an unmatched URI is logged to
        // Crashlytics instead of thrown, and the method returns 0 after still sending a change
        // notification.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case CALIBRATION:
                count = calibrationDB.update(
                        CalibrationDB.INSTRUMENTS_TABLE,
                        values,
                        where,
                        whereArgs);
                break;
            case CALIBRATION_ID:
                String segment = uri.getPathSegments().get(1);
                // Builds the same id-plus-optional-where clause as delete, e.g. "_id = 42 AND
                // (downloaded_certificate = 0)".
                count = calibrationDB.update(
                        CalibrationDB.INSTRUMENTS_TABLE,
                        values,
                        CalibrationDB.CERTIFICATE_ID_FIELD + " = " + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            case KEYS:
                count = calibrationDB.update(
                        CalibrationDB.KEYS_TABLE,
                        values,
                        where,
                        whereArgs);
                break;
            case KEYS_ID:
                String idSegment = uri.getPathSegments().get(1);
                count = calibrationDB.update(
                        CalibrationDB.KEYS_TABLE,
                        values,
                        CalibrationDB.KEYS_ID_FIELD + " = " + idSegment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
        default:
            Crashlytics.logException(new IllegalArgumentException("Unknown Uri " + uri));
        }
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (NullPointerException npe) {
            Crashlytics.logException(npe);
        }
        return count;
    }
}
