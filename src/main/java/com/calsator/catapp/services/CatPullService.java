/*
 * Runs on an IntentService worker thread, one intent at a time, started through the two static
 * helpers. A query pull reads every stored company key, asks the server for the work sheets
 * between the last pull date and now, and moves that date forward only if every request succeeded.
 * A demo pull reads the bundled JSON asset instead and records the guest pull time. Both paths
 * turn each sheet into a ContentValues row, bulk insert the rows into the data table, and send a
 * local broadcast saying whether any rows were stored.
 */
package com.calsator.catapp.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import com.calsator.catapp.R;
import com.calsator.catapp.catapi.CatAPI;
import com.calsator.catapp.datamodel.HojaDeTrabajo;
import com.calsator.catapp.datamodel.HojasDeTrabajo;
import com.calsator.catapp.db.CalibrationDB;
import com.calsator.catapp.db.CalibrationProvider;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Response;

public class CatPullService extends IntentService
{
    /**
     * Loaded in onCreate, which runs before any onHandleIntent, and holds the last pull times of
     * both paths.
     */
    private SharedPreferences sharedPreferences;

    private static final String ACTION_QUERY_INSTRUMENTS = "com.calsator.catapp.services.action.QUERY_INSTRUMENTS";
    private static final String ACTION_DEMO_DATA = "com.calsator.catapp.services.action.DEMO_DATA";
    /**
     * Local broadcast actions sent when a pull ends; they carry no extras, so receivers tell
     * results apart by the action alone.
     */
    private static final String ACTION_NEW_DATA = "com.calsator.catapp.services.action.NEW_DATA";
    private static final String ACTION_NO_NEW_DATA = "com.calsator.catapp.services.action.NO_NEW_DATA";
    private static final String QUERY = "_query";
    private static final String QUERY_WORK_SHEETS = "hojas_de_trabajo_app";
    private static final String DEMO_DATA_FILE = "demo_data.json";
    /**
     * The 'Z' is a literal, so the formatter is set to UTC below to make the text true.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public CatPullService()
    {
        super("CatPullService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    /**
     * Only queues the work; the request runs later on the worker thread.
     */
    public static void startQueryInstruments(Context context)
    {
        Intent intent = new Intent(context, CatPullService.class);
        intent.setAction(ACTION_QUERY_INSTRUMENTS);
        context.startService(intent);
    }

    public static void getDemoData(Context context)
    {
        Intent intent = new Intent(context, CatPullService.class);
        intent.setAction(ACTION_DEMO_DATA);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or an unknown action does nothing and sends no broadcast.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_QUERY_INSTRUMENTS.equals(action))
                handleQueryInstruments();
            else if (ACTION_DEMO_DATA.equals(action))
                handleDemoData();
        }
    }

    // Asks the server for the work sheets of every company since the last pull
    private void handleQueryInstruments()
    {
        // Epoch milliseconds; the integer resource default widens to long and is used until a
        // complete pull has been stored once.
        long lastDatePull = sharedPreferences.getLong(getString(R.string.last_date_pull), getResources().getInteger(R.integer.last_date_pull_default));
        long now = System.currentTimeMillis();
        SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, a stored 0 formats as 1970-01-01T00:00:00.000Z.
        String dateFrom = serverFormat.format(new Date(lastDatePull));
        String dateTo = serverFormat.format(new Date(now));

        List<ContentValues> rows = new ArrayList<>();
        // Stays true only if every company's request succeeds.
        boolean pulled = true;

        // One row per company; column 0 and column 1 become the third and last arguments of the
        // query call.
        Cursor keys = getContentResolver().query(CalibrationProvider.CONTENT_URI_KEYS,
                new String[]{CalibrationDB.KEYS_COMPANY_CODE_FIELD, CalibrationDB.KEYS_VELNEO_FIELD}, null, null, null);
        if (keys != null)
        {
            while (keys.moveToNext())
            {
                try
                {
                    // execute blocks until the response arrives, which the worker thread allows.
                    Response<HojasDeTrabajo> response = CatAPI.getClient()
                            .getHojaDeTrabajoQueryApp(QUERY, QUERY_WORK_SHEETS, keys.getString(0), dateFrom, dateTo, keys.getString(1))
                            .execute();
                    if (response.isSuccessful() && response.body() != null)
                    {
                        // A successful reply with no list adds no rows but still counts as pulled.
                        if (response.body().getHojasDeTrabajo() != null)
                        {
                            for (HojaDeTrabajo sheet : response.body().getHojasDeTrabajo())
                                rows.add(toContentValues(sheet, 0));
                        }
                    }
                    else
                        pulled = false;
                }
                catch (IOException e)
                {
                    // Network failures are logged and treated like a failed reply.
                    Crashlytics.logException(e);
                    pulled = false;
                }
            }
            keys.close();
        }

        // Skips the insert when nothing arrived.
        if (!rows.isEmpty())
            getContentResolver().bulkInsert(CalibrationProvider.CONTENT_URI_DATA, rows.toArray(new ContentValues[0]));

        // Only a complete pull moves the date of the next one
        if (pulled)
            sharedPreferences.edit().putLong(getString(R.string.last_date_pull), now).apply();

        // Reports new data whenever rows were stored, even if some companies failed.
        broadcastResult(!rows.isEmpty());
    }

    // Stores the demo certificates of the guest user, shipped in the assets
    private void handleDemoData()
    {
        List<ContentValues> rows = new ArrayList<>();

        try
        {
            Reader reader = new InputStreamReader(getAssets().open(DEMO_DATA_FILE), "UTF-8");
            // Parses the whole asset into the same type as the server replies, so both paths share
            // toContentValues.
            HojasDeTrabajo demoData = new Gson().fromJson(reader, HojasDeTrabajo.class);
            reader.close();

            for (HojaDeTrabajo sheet : demoData.getHojasDeTrabajo())
                rows.add(toContentValues(sheet, 1));

            // The guest pull time is saved only after the rows have been handed to the provider.
            getContentResolver().bulkInsert(CalibrationProvider.CONTENT_URI_DATA, rows.toArray(new ContentValues[0]));
            sharedPreferences.edit().putLong(getString(R.string.last_date_pull_guest), System.currentTimeMillis()).apply();
        }
        catch (IOException e)
        {
            // Every IOException here is thrown before any row is built, so the broadcast then
            // reports no new data.
            Crashlytics.logException(e);
        }

        broadcastResult(!rows.isEmpty());
    }

    /**
     * isDemo is 0 for server rows and 1 for demo rows; each row starts with the certificate not
     * downloaded.
     */
    private ContentValues toContentValues(HojaDeTrabajo sheet, int isDemo)
    {
        ContentValues values = new ContentValues();
        // Missing text fields become empty strings through text, and missing dates become the
        // invalid_date string through date.
        values.put(CalibrationDB.NUM_CERTIFICATE_FIELD, text(sheet.getNumCertificate()));
        values.put(CalibrationDB.TYPE_CERTIFICATE_FIELD, sheet.getTypeCertificate());
        values.put(CalibrationDB.MANUFACTURER_FIELD, text(sheet.getManufacturer()));
        values.put(CalibrationDB.DEVICE_FIELD, text(sheet.getDevice()));
        values.put(CalibrationDB.SERIAL_NUMBER_FIELD, text(sheet.getSerialNumber()));
        values.put(CalibrationDB.APPLICANT_FIELD, text(sheet.getApplicant()));
        values.put(CalibrationDB.NREFE_FIELD, text(sheet.getNumRef()));
        values.put(CalibrationDB.NEXP_FIELD, text(sheet.getNumExp()));
        values.put(CalibrationDB.ITEM_FIELD, text(sheet.getItemName()));
        values.put(CalibrationDB.ITEM_ISSUE_FIELD, String.valueOf(sheet.getIssueInstrument()));
        values.put(CalibrationDB.CALIBRATION_DATE_START_FIELD, date(sheet.getCalibrationDateStart()));
        values.put(CalibrationDB.CALIBRATION_DATE_END_FIELD, date(sheet.getCalibrationDateEnd()));
        values.put(CalibrationDB.CERTIFICATE_ISSUE_FIELD, date(sheet.getIssueDate()));
        values.put(CalibrationDB.CERTIFICATE_DOWNLOADED_FIELD, 0);
        values.put(CalibrationDB.CERTIFICATE_FILENAME_FIELD, text(sheet.getDocCertificate1()));
        values.put(CalibrationDB.TAG_UID_FIELD, text(sheet.getTagUID()));
        values.put(CalibrationDB.IS_DEMO_FIELD, isDemo);
        values.put(CalibrationDB.CUSTOMER_REF_FIELD, text(sheet.getRefCustomer()));
        values.put(CalibrationDB.DELIV_NOTE_FIELD, text(sheet.getNumDelNote()));
        return values;
    }

    private String text(String value)
    {
        return value == null ? "" : value;
    }

    private String date(String value)
    {
        // For example, both null and "" store the invalid_date resource text.
        return value == null || value.isEmpty() ? getString(R.string.invalid_date) : value;
    }

    private void broadcastResult(boolean newData)
    {
        Intent intent = new Intent(newData ? ACTION_NEW_DATA : ACTION_NO_NEW_DATA);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
