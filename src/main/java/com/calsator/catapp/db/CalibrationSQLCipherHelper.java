package com.calsator.catapp.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.calsator.catapp.R;
import com.crashlytics.android.Crashlytics;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CalibrationSQLCipherHelper extends SQLiteOpenHelper {

    private Context mContext;

    public CalibrationSQLCipherHelper(Context context) {
        super(context, CalibrationDB.DB_NAME, null, CalibrationDB.DB_VERSION);
        SQLiteDatabase.loadLibs(context);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_INSTRUMENTS_TABLE = "CREATE TABLE " + CalibrationDB.INSTRUMENTS_TABLE + " ( " + // Establecemos la table
                CalibrationDB.INSTRUMENT_ID_FIELD + " INTEGER PRIMARY KEY AUTOINCREMENT, " +  // Establecemos el campo del indice automatico
                CalibrationDB.NUM_CERTIFICATE_FIELD + " TEXT NOT NULL, " +  // Establecemos el campo para el numero de certificado
                CalibrationDB.TYPE_CERTIFICATE_FIELD + " INTEGER NOT NULL, " +  // Establecemos el campo para el tipo de certificado
                CalibrationDB.MANUFACTURER_FIELD + " TEXT NOT NULL, " +  // Establecemos el campo para el fabricante
                CalibrationDB.DEVICE_FIELD + " TEXT NOT NULL, " +  // Establecemos el campo para el equipo
                CalibrationDB.SERIAL_NUMBER_FIELD + " TEXT, " +  // Establecemos el campo para el numero de serie
                CalibrationDB.APPLICANT_FIELD + " TEXT, " +  // Establecemos el campo para el solicitante
                CalibrationDB.CUSTOMER_FIELD + " TEXT, " +  // Establecemos el campo para el cliente
                CalibrationDB.NREFE_FIELD + " TEXT NOT NULL, " +
                CalibrationDB.NEXP_FIELD + " TEXT NOT NULL, " +
                CalibrationDB.ITEM_FIELD + " TEXT NOT NULL, " +
                CalibrationDB.ITEM_ISSUE_FIELD + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                CalibrationDB.CALIBRATION_DATE_START_FIELD + " DATE NOT NULL, " +  // Establecemos el campo de la fecha de tarado ini
                CalibrationDB.CALIBRATION_DATE_END_FIELD + " DATE NOT NULL, " +  // Establecemos el campo de la fecha de caducidad fin
                CalibrationDB.CERTIFICATE_ISSUE_FIELD + " DATE NOT NULL, " +  // Establecemos el campo de la fecha de emisión del certificado
                CalibrationDB.CERTIFICATE_DOWNLOADED_FIELD + " INT NOT NULL DEFAULT 0, " +  // Establecemos el campo de certificado descargado
                CalibrationDB.CERTIFICATE_FILENAME_FIELD + " TEXT NOT NULL, " +  // Establecemos el campo del nombre del fichero
                CalibrationDB.TAG_UID_FIELD + " TEXT NOT NULL, " +  // uid del tag
                CalibrationDB.IS_DEMO_FIELD + " INT NOT NULL DEFAULT 0, " +  // Establecemos el campo de demo
                CalibrationDB.CUSTOMER_REF_FIELD + " TEXT, " +  // Establecemos el campo de la referencia del cliente
                CalibrationDB.DELIV_NOTE_FIELD + " TEXT NOT NULL);"; // Cerramos el parentesis

        String CREATE_KEYS_TABLE = "CREATE TABLE " + CalibrationDB.KEYS_TABLE + " ( " + // Establecemos la tabla
                CalibrationDB.KEYS_ID_FIELD + " INTEGER PRIMARY KEY AUTOINCREMENT, " +  // Establecemos el campo del indice automatico
                CalibrationDB.KEYS_VELNEO_FIELD + " TEXT, " +  // Establecemos el campo Velneo
                CalibrationDB.KEYS_APACHE_FIELD + " TEXT, " +  // Establecemos el campo Apache
                CalibrationDB.KEYS_COMPANY_CODE_FIELD + " TEXT, " +  // Establecemos el campo para el codigo de la empresa
                CalibrationDB.KEYS_COMPANY_NAME_FIELD + " TEXT, " +  // Establecemos el campo para el nombre de la empresa
                CalibrationDB.KEYS_EMAIL_FIELD + " TEXT, " +  // Establecemos el campo para el email del usuario
                CalibrationDB.KEYS_UID_FIELD + " TEXT, " + // uid del tag
                CalibrationDB.KEYS_NFC_FIELD + " TEXT);";

        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='calibrationdata'", null);

        try {
            if (c.getCount() == 0) {
                db.execSQL(CREATE_INSTRUMENTS_TABLE);  // Creamos la tabla
                Log.i("INFO", "Tabla INSTRUMENTS creada");
                db.execSQL(CREATE_KEYS_TABLE); // Creamos una nueva tabla
                Log.i("INFO", "Tabla KEYS creada");
            } else {
                Log.i("INFO", "Hay registros en BBDD");
            }
        } catch (Exception e) {
            Log.e("ERROR", "Creación BBDD", e);
            Crashlytics.logException(e);
        } finally {
            c.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + CalibrationDB.INSTRUMENTS_TABLE + ";");
            // Drop table keys too
            db.execSQL("DROP TABLE IF EXISTS " + CalibrationDB.KEYS_TABLE + ";");
            // Reset last sync
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putLong(mContext.getString(R.string.last_date_pull), 0).apply();
            // Create new tables
            onCreate(db);
        }
    }
}
