/*
 * Defines the table names, column names, column positions, sort clauses and database file name and
 * version shared by the SQLCipher helper and the content provider. The helper builds both tables
 * from these names, and the provider routes URIs to them and falls back to DEFAULT_SORT_ORDER. The
 * column positions follow the order of the CREATE TABLE statements, so they index a cursor
 * correctly only when all columns are selected in table order.
 */
package com.calsator.catapp.db;

import android.provider.BaseColumns;

public class CalibrationDB implements BaseColumns {

    // The index (key) column name for use in where clauses.
    public static final String CERTIFICATE_ID_FIELD = BaseColumns._ID;
    /**
     * Same "_id" column as CERTIFICATE_ID_FIELD; both names address the autoincrement key of the
     * instruments table.
     */
    public static final String INSTRUMENT_ID_FIELD = BaseColumns._ID;

    public static final String CERTIFICATE_CODE_FIELD = "code";
    public static final String CERTIFICATE_TYPE_FIELD = "type";
    public static final String NUM_CERTIFICATE_FIELD = "num_certificate";
    public static final String TYPE_CERTIFICATE_FIELD = "type_certificate";
    public static final String  MANUFACTURER_FIELD = "manufacturer";
    public static final String DEVICE_FIELD = "device";
    public static final String SERIAL_NUMBER_FIELD = "serial_number";
    public static final String APPLICANT_FIELD = "applicant";
    public static final String CUSTOMER_FIELD = "customer";
    public static final String NREFE_FIELD = "nref";
    public static final String NEXP_FIELD = "nexp";
    public static final String ITEM_FIELD = "item";
    /**
     * The helper declares this column UNIQUE ON CONFLICT REPLACE, so inserting a row whose value
     * already exists deletes the old row and keeps the new one instead of failing.
     */
    public static final String ITEM_ISSUE_FIELD = "item_issue";
    public static final String CALIBRATION_DATE_START_FIELD = "calibration_date_start";
    public static final String CALIBRATION_DATE_END_FIELD = "calibration_date_end";
    public static final String CERTIFICATE_ISSUE_FIELD = "certificate_issue";
    public static final String CERTIFICATE_DOWNLOADED_FIELD = "downloaded_certificate";
    public static final String CERTIFICATE_FILENAME_FIELD = "certificate_filename";
    public static final String TAG_UID_FIELD = "tag_uid";
    public static final String IS_DEMO_FIELD = "demo_data";
    public static final String CUSTOMER_REF_FIELD = "customer_ref";
    public static final String DELIV_NOTE_FIELD = "delivery_note";

    // Sort order by issue new to old
    public static final String CERTIFICATE_ISSUE_ORDER = CERTIFICATE_ISSUE_FIELD + " DESC";
    public static final String CERTIFICATE_NUMBER_ORDER = NUM_CERTIFICATE_FIELD + " DESC";
    public static final String CALIBRATION_POINTS_ORDER = "calibration_point ASC";
    /**
     * The provider's query uses this whenever the caller passes a null or empty sort order, so
     * rows come back in ascending key order.
     */
    public static final String DEFAULT_SORT_ORDER = INSTRUMENT_ID_FIELD + " ASC";

    public static final String DB_NAME = "CAT_Mobile.db";
    public static final String DB_DEMO = "CAT_MobileDemo.db";
    /**
     * Raising this number makes the helper's onUpgrade drop both tables, set the stored last-pull
     * date to 0 and create the tables again, so every stored row is lost on upgrade.
     */
    public static final int DB_VERSION = 5;
    public static final String INSTRUMENTS_TABLE = "calibration_data";
    public static final String CERTIFICATES_TABLE = "certificates_table";

    // Column position
    public static final int CERTIFICATE_ID_COL= 0;
    public static final int INSTRUMENT_ID_COL = 0;
    /**
     * Shares position 1 with NUM_CERTIFICATE_COL, as CERTIFICATE_TYPE_COL shares 2 with
     * TYPE_CERTIFICATE_COL and COMPANY_COL shares 3 with MANUFACTURER_COL; in the instruments
     * table those positions hold num_certificate, type_certificate and manufacturer.
     */
    public static final int CERTIFICATE_CODE_COL = 1;
    public static final int NUM_CERTIFICATE_COL = 1;
    public static final int CERTIFICATE_TYPE_COL = 2;
    public static final int TYPE_CERTIFICATE_COL = 2;
    public static final int COMPANY_COL = 3;
    public static final int MANUFACTURER_COL = 3;
    public static final int DEVICE_COL = 4;
    public static final int SERIAL_NUMBER_COL = 5;
    public static final int APPLICANT_COL = 6;
    public static final int CUSTOMER_COL = 7;
    public static final int NREFE_COL = 8;
    public static final int NEXP_COL = 9;
    public static final int ITEM_COL = 10;
    public static final int ITEM_ISSUE_COL = 11;
    public static final int CALIBRATION_DATE_START_COL = 12;
    public static final int CALIBRATION_DATE_END_COL = 13;
    public static final int CERTIFICATE_ISSUE_COL = 14;
    public static final int CERTIFICATE_DOWNLOADED_COL = 15;
    public static final int CERTIFICATE_FILENAME_COL = 16;
    public static final int TAG_UID_COL = 17;
    public static final int IS_DEMO_COL = 18;
    public static final int CUSTOMER_REF_COL = 19;
    /**
     * Position 20 is the last of the 21 instruments columns, counting "_id" as 0; a new column
     * added anywhere but the end of the CREATE TABLE statement shifts every index after it.
     */
    public static final int DELIV_NOTE_COL = 20;

    // Database KEYS fields
    public static final String KEYS_TABLE = "keys_table";
    public static final String KEYS_ID_FIELD = BaseColumns._ID;
    public static final String KEYS_VELNEO_FIELD = "velneo";
    public static final String KEYS_APACHE_FIELD = "apache";
    public static final String KEYS_COMPANY_CODE_FIELD = "company_id";
    public static final String KEYS_COMPANY_NAME_FIELD = "company_name";
    public static final String KEYS_EMAIL_FIELD = "email";
    public static final String KEYS_UID_FIELD = "uid";
    public static final String KEYS_NFC_FIELD = "nfc";

    // Column position
    public static final int KEYS_ID_COL = 0;
    public static final int KEYS_VELNEO_COL = 1;
    public static final int KEYS_APACHE_COL = 2;
    public static final int KEYS_COMPANY_CODE_COL = 3;
    public static final int KEYS_COMPANY_NAME_COL = 4;
    public static final int KEYS_EMAIL_COL = 5;
    public static final int KEYS_UID_COL = 6;
    /**
     * Positions 0 to 7 match the keys table order in the helper, where every column but the key is
     * plain TEXT without NOT NULL, so any of them may read back null.
     */
    public static final int KEYS_NFC_COL = 7;

    public static final int ID_USER_COL = 0;
    public static final int EMAIL_USER_COL = 1;
    public static final int PASSWORD_USER_COL = 2;
}
