/*
 * Shows one stored calibration certificate and lets the user open its PDF, download it, or email a
 * recalibration request. onAttach caches the content resolver and the host callback.
 * onActivityCreated binds the views and fills them either from the saved Bundle or from the
 * provider row whose _id arrived in the ITEM_SELECTED argument; for non-guest users it also
 * computes the local PDF path and makes the row's downloaded flag match the file on disk. The
 * options menu opens an existing file, or a guest's file, through openPDF. Otherwise
 * downloadCertificate reads a token from the keys table, asks CatAPI for the server path, streams
 * the PDF into certificatesRoot and marks the row downloaded.
 */
package com.calsator.catapp.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.catapp.R;
import com.calsator.catapp.catapi.CatAPI;
import com.calsator.catapp.datamodel.CertificateURL;
import com.calsator.catapp.db.CalibrationDB;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.services.FileManagerService;
import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.github.samizerouta.retrofit2.adapter.download.Download;
import com.github.samizerouta.retrofit2.adapter.download.ProgressListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.SQLException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CalibratedItemFragment is a Fragment that shows the details of a calibration certificate
 */

public class CalibratedItemFragment extends Fragment {

    private static final String TAG = CalibratedItemFragment.class.getName();

    // Constants definitions
    private final static int DOWNLOADED = 1;
    /**
     * Sent as the directory argument of CatAPI.getURL when the server is asked where the
     * certificate is stored.
     */
    private static final String PATH = "/certificates/";
    /**
     * Compared with the TYPE_CERTIFICATE column to choose the logos; a type other than these two
     * constants leaves the logo views as the layout defines them.
     */
    private static final int ENAC_CERTIFICATE = 1;
    private static final int CAT_CERTIFICATE = 2;

    private TextView applicant;
    private ImageView logoIlacEnac;
    private ImageView logoCAT;
    /**
     * Used as the selection value of the "nref=?" updates that set the downloaded_certificate
     * flag.
     */
    private String nrefe;
    /**
     * Sent to CatAPI.getURL together with pdfName to locate the certificate on the server.
     */
    private String nroexpediente;
    private SimpleDateFormat month = new SimpleDateFormat("MM");
    private SimpleDateFormat year = new SimpleDateFormat("yyyy");
    /**
     * Set in onAttach; the download completion callback updates the provider through this cached
     * resolver rather than through getActivity().
     */
    private ContentResolver mContentResolver;
    private SharedPreferences sharedPreferences;
    /**
     * Written from the cursor on a fresh load and saved under TYPE_CERTIFICATE in
     * onSaveInstanceState.
     */
    int mTypeCertificate;
    /**
     * True when the stored user_id preference equals the guest_login string. Guests never get a
     * local path computed and always open PDFs through the host callback.
     */
    private boolean isGuestUser = false;
    private NestedScrollView scrollView;
    // Preferences values
    private boolean prefsOpenWithApp;
    private boolean prefsDownloadOnlyWifi;
    private boolean prefsExternalDir;
    private TextView item;
    private TextView identification;
    private TextView model;
    private TextView manufacturer;
    private TextView certificateNumber;
    private TextView calibrationDates;
    private TextView internalCode;
    private TextView internalIssue;
    private TextView issueDate;
    /**
     * Assigned only inside getFullPath. openPDF and downloadCertificate both build files from it,
     * so they depend on getFullPath having run first.
     */
    private File certificatesRoot;
    private android.support.v7.app.AlertDialog.Builder builder;
    private AlertDialog dialog;
    private Date startDate;
    private Date endDate;
    /**
     * Stays null for guest users; onCreateOptionsMenu checks for null before testing whether the
     * file exists.
     */
    private File certificateFullPath;
    /**
     * The certificate file name from the database. It is both the last part of the local path and
     * the name sent to the server.
     */
    private String pdfName;

    /**
     * The attached context cast to the callback interface; a host that does not implement it makes
     * onAttach throw ClassCastException.
     */
    private OnCalibratedItemFragmentSelected mCallback;

    public CalibratedItemFragment() {
        // Required empty public constructor
    }

    /**
     * The container Activity must implement this interface so the frag can deliver messages
     */
    public interface OnCalibratedItemFragmentSelected {
        /**
         * Receives only the file name, not a full path.
         */
        void onPDFSelected(String pdfName);

        /**
         * Called when a non-guest user asks for a PDF that is not on disk and Utils.isOnline
         * reports no connection.
         */
        void onNoConnectivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_calibrated_item_certificate, container, false);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected below are never called
        // for this fragment.
        setHasOptionsMenu(true);
        // The fragment contributes items to the menu
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContentResolver = getActivity().getContentResolver();
        // The container Activity must implement the callback interface
        mCallback = (OnCalibratedItemFragmentSelected) context;
    }


    /**
     * This method is called to ask the activity to save the state of the fragment in the Bundle savedInstanceState,
     * so that later when re-created onCreateView and onActivityCreated will have access to this data
     *
     * @param outState Bundle we can put our elements
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Save the displayed certificate fields
        outState.putString("CERTIFICATE", certificateNumber.getText().toString());
        // These keys must match the ones read back in onActivityCreated, and the text views must
        // already be bound there, or these getText calls fail.
        outState.putString("APPLICANT", applicant.getText().toString());
        outState.putString("MANUFACTURER", manufacturer.getText().toString());
        outState.putString("MODEL", model.getText().toString());
        outState.putString("IDENTIFICATION", identification.getText().toString());
        outState.putString("CALIBRATION_DATES", calibrationDates.getText().toString());
        outState.putString("ITEM", item.getText().toString());
        outState.putString("ISSUE_DATE", issueDate.getText().toString());
        outState.putString("NREF", internalCode.getText().toString());
        outState.putString("NUM_EXP", internalIssue.getText().toString());
        outState.putInt("TYPE_CERTIFICATE", mTypeCertificate);
        // pdfName is saved so that getFullPath can rebuild the local file path after a restore.
        outState.putString("PDF_NAME", pdfName);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    /**
     * This method is called when the activity is created
     * So the views can also be initialized
     *
     * @param savedInstanceState con los valores si los hubiera
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain this fragment across configuration changes
        setRetainInstance(true);

        // Get the user preferences values
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults apply when a preference was never set: open with the in-app reader is true,
        // download only on Wi-Fi is false, external directory is false.
        prefsOpenWithApp = sharedPreferences.getBoolean(getString(R.string.pref_native_pdf_reader), true);
        prefsDownloadOnlyWifi = sharedPreferences.getBoolean(getString(R.string.pref_download_pdf), false);
        prefsExternalDir = sharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false);

        isGuestUser = sharedPreferences.getString(getString(R.string.user_id), "").equals(getString(R.string.guest_login));

        // This typeface is applied to every label and value view bound below.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/din1451alt.ttf");

        // All view lookups share one try block; a NullPointerException here is logged to
        // Crashlytics and the method carries on.
        try {
            TextView certificate_number_label = getView().findViewById(R.id.certificate_number_label);
            certificate_number_label.setTypeface(typeface);
            certificateNumber = getView().findViewById(R.id.certificate_number);
            certificateNumber.setTypeface(typeface);
            TextView catItem = getView().findViewById(R.id.cat_item_certificate);
            catItem.setTypeface(typeface);
            TextView streetItem = getView().findViewById(R.id.street_item_certificate);
            streetItem.setTypeface(typeface);
            TextView addressItem = getView().findViewById(R.id.address_item_certificate);
            addressItem.setTypeface(typeface);
            TextView faxPhoneItem = getView().findViewById(R.id.fax_phone_item_certificate);
            faxPhoneItem.setTypeface(typeface);
            TextView mailWebItem = getView().findViewById(R.id.mail_web_item_certificate);
            mailWebItem.setTypeface(typeface);
            TextView certificate_item_label = getView().findViewById(R.id.certificate_item_label);
            certificate_item_label.setTypeface(typeface);
            item = getView().findViewById(R.id.certificate_item);
            item.setTypeface(typeface);
            TextView certificate_applicant_label = getView().findViewById(R.id.certificate_applicant_label);
            certificate_applicant_label.setTypeface(typeface);
            applicant = getView().findViewById(R.id.certificate_applicant);
            applicant.setTypeface(typeface);
            TextView certificate_manufacturer_label = getView().findViewById(R.id.certificate_manufacturer_label);
            certificate_manufacturer_label.setTypeface(typeface);
            manufacturer = getView().findViewById(R.id.certificate_manufacturer);
            manufacturer.setTypeface(typeface);
            TextView certificate_device_label = getView().findViewById(R.id.certificate_device_label);
            certificate_device_label.setTypeface(typeface);
            model = getView().findViewById(R.id.certificate_device);
            model.setTypeface(typeface);
            TextView certificate_identification_label = getView().findViewById(R.id.certificate_identification_label);
            certificate_identification_label.setTypeface(typeface);
            identification = getView().findViewById(R.id.certificate_identification);
            identification.setTypeface(typeface);
            TextView certificate_calibration_dates_label = getView().findViewById(R.id.certificate_calibration_dates_label);
            certificate_calibration_dates_label.setTypeface(typeface);
            calibrationDates = getView().findViewById(R.id.certificate_calibration_dates);
            calibrationDates.setTypeface(typeface);
            TextView certificate_issue_date_label = getView().findViewById(R.id.certificate_issue_date_label);
            certificate_issue_date_label.setTypeface(typeface);
            issueDate = getView().findViewById(R.id.certificate_issue_date);
            issueDate.setTypeface(typeface);
            TextView certificate_calibration_internal_code_label = getView().findViewById(R.id.certificate_calibration_internal_code_label);
            certificate_calibration_internal_code_label.setTypeface(typeface);
            logoIlacEnac = getView().findViewById(R.id.logoIlacENACCertificate);
            logoCAT = getView().findViewById(R.id.logoCATCertificate);
            internalCode = getView().findViewById(R.id.certificate_calibration_internal_code);
            internalCode.setTypeface(typeface);
            internalIssue = getView().findViewById(R.id.certificate_calibration_internal_issue);
            internalIssue.setTypeface(typeface);
            scrollView = getView().findViewById(R.id.certificateView);
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
        }

        // A non-null Bundle means the views are filled from the saved text instead of querying the
        // provider again.
        if (savedInstanceState != null) {
            certificateNumber.setText(savedInstanceState.getString("CERTIFICATE"));
            applicant.setText(savedInstanceState.getString("APPLICANT"));
            manufacturer.setText(savedInstanceState.getString("MANUFACTURER"));
            model.setText(savedInstanceState.getString("MODEL"));
            identification.setText(savedInstanceState.getString("IDENTIFICATION"));
            calibrationDates.setText(savedInstanceState.getString("CALIBRATION_DATES"));
            item.setText(savedInstanceState.getString("ITEM"));
            issueDate.setText(savedInstanceState.getString("ISSUE_DATE"));
            // The assignments inside these arguments also restore nrefe and nroexpediente, which
            // later downloads and flag updates need.
            internalCode.setText(nrefe = savedInstanceState.getString("NREF"));
            internalIssue.setText(nroexpediente = savedInstanceState.getString("NUM_EXP"));
            pdfName = savedInstanceState.getString("PDF_NAME");
            // The path is rebuilt from the restored pdfName and the current external-directory
            // preference.
            if (!isGuestUser) {
                certificateFullPath = getFullPath();
            }
            // Type 1 shows both logos. Type 2 swaps in the ruler logo and sets logoCAT to GONE, so
            // it takes no space. Any other value leaves the logos untouched.
            if (savedInstanceState.getInt("TYPE_CERTIFICATE") == ENAC_CERTIFICATE) {
                // La entidad acreditadora es ENAC que estáen el grupo ILAC
                logoIlacEnac.setImageResource(R.drawable.logo_ilac_enac);
                logoCAT.setVisibility(View.VISIBLE);
                logoCAT.setImageResource(R.drawable.logo_cat_full);
            } else if (savedInstanceState.getInt("TYPE_CERTIFICATE") == CAT_CERTIFICATE) {
                // Certificate issued by CAT
                logoIlacEnac.setImageResource(R.drawable.logo_cat_ruler);
                logoCAT.setVisibility(View.GONE);
            }
        } else {
            // Getting the arguments from Main Activity
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Selection arguments must be strings, so an ITEM_SELECTED of 42 becomes "42" for
                // the "_id=?" selection.
                String[] itemSelected = new String[1];
                // Id of the clicked item
                itemSelected[0] = String.valueOf(bundle.getInt("ITEM_SELECTED"));
                Cursor cursor;
                ContentResolver contentResolver = getActivity().getContentResolver();

                // The quoted 'Z' is matched as a literal letter, not a zone, so stored timestamps
                // are read in the device's default time zone and shown as day-month-year.
                SimpleDateFormat formatoLecturaBD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                SimpleDateFormat formatoEscritura = new SimpleDateFormat("dd-MM-yyyy");

                // A null cursor makes getCount throw NullPointerException, which the outer catch
                // logs, leaving the views empty.
                cursor = contentResolver.query(CalibrationProvider.CONTENT_URI_DATA, null, "_id=?", itemSelected, null);
                try {
                    // Only the first matching row is displayed.
                    if (cursor.getCount() > 0) {
                        try {
                            // Move to the first row
                            cursor.moveToFirst();
                            certificateNumber.setText(cursor.getString(CalibrationDB.NUM_CERTIFICATE_COL));
                            // Type of certificate (ENAC or CAT)
                            mTypeCertificate = cursor.getInt(CalibrationDB.TYPE_CERTIFICATE_COL);
                            // ToDo .- Only considers valid certificates issued by ENAC and CAT
                            if (mTypeCertificate == ENAC_CERTIFICATE) {
                                // La entidad acreditadora es ENAC que estáen el grupo ILAC
                                logoIlacEnac.setImageResource(R.drawable.logo_ilac_enac);
                                logoCAT.setVisibility(View.VISIBLE);
                                logoCAT.setImageResource(R.drawable.logo_cat_full);
                            } else if (mTypeCertificate == CAT_CERTIFICATE) {
                                // Certificate issued by CAT
                                logoIlacEnac.setImageResource(R.drawable.logo_cat_ruler);
                                logoCAT.setVisibility(View.GONE);
                            }
                            applicant.setText(cursor.getString(CalibrationDB.APPLICANT_COL));
                            manufacturer.setText(cursor.getString(CalibrationDB.MANUFACTURER_COL));
                            model.setText(cursor.getString(CalibrationDB.DEVICE_COL));
                            item.setText(cursor.getString(CalibrationDB.ITEM_COL));
                            identification.setText(cursor.getString(CalibrationDB.SERIAL_NUMBER_COL));
                            nroexpediente = cursor.getString(CalibrationDB.NEXP_COL);
                            internalIssue.setText(nroexpediente);
                            nrefe = cursor.getString(CalibrationDB.NREFE_COL);
                            internalCode.setText(nrefe);
                            // pdfName is needed before getFullPath runs below, since the path ends
                            // with it.
                            pdfName = cursor.getString(CalibrationDB.CERTIFICATE_FILENAME_COL);
                            try {
                                // If any of the three dates fails to parse, the remaining date
                                // fields are skipped but the rest of the row is still shown.
                                startDate = formatoLecturaBD.parse(cursor.getString(CalibrationDB.CALIBRATION_DATE_START_COL));
                                endDate = formatoLecturaBD.parse(cursor.getString(CalibrationDB.CALIBRATION_DATE_END_COL));
                                // Equal start and end dates show a single date; otherwise the text
                                // is the start date, " a ", then the end date.
                                if (startDate.equals(endDate)) {
                                    calibrationDates.setText(formatoEscritura.format(endDate));
                                } else {
                                    calibrationDates.setText(formatoEscritura.format(startDate).concat(" a ").concat(formatoEscritura.format(endDate)));
                                }
                                Date certificateIssue = formatoLecturaBD.parse(cursor.getString(CalibrationDB.CERTIFICATE_ISSUE_COL));
                                issueDate.setText(formatoEscritura.format(certificateIssue));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                            // Finds the root of the certificates
                            if (!isGuestUser) {
                                // The path is computed after pdfName is read because getFullPath
                                // appends it.
                                certificateFullPath = getFullPath();
                                // The file's existence becomes 1 or 0 and is compared with the
                                // stored flag. For example, a flag of 1 with the file deleted
                                // gives 0 != 1, so 0 is written back to every row with this nref.
                                if ((certificateFullPath.exists() ? DOWNLOADED : 0) != cursor.getInt(CalibrationDB.CERTIFICATE_DOWNLOADED_COL)) {
                                    // Differences between file and DB
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("downloaded_certificate", certificateFullPath.exists() ? DOWNLOADED : 0);
                                    contentResolver.update(CalibrationProvider.CONTENT_URI_DATA, contentValues, "nref=?", new String[]{String.valueOf(nrefe)});
                                }
                            }
                            // Sets the title to the certificate_number label plus the number.
                            getActivity().setTitle(getString(R.string.certificate_number) + " " + cursor.getString(CalibrationDB.NUM_CERTIFICATE_COL));
                        } catch (SQLiteException e) {
                            Log.e("SQLITE_QUERY", "Error al acceder a registros");
                            Crashlytics.logException(e);
                        }
                    } else {
                        // No certificate found in the DB
                        Utils.showToast(getActivity(), getString(R.string.no_certificate));
                    }
                    cursor.close();
                } catch (NullPointerException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        // Runs on both branches, and replaces any title set from the cursor with the certificate
        // number text alone.
        getActivity().setTitle(certificateNumber.getText().toString());
    }

    // Create the full path of the file
    private File getFullPath() {
        // Also sets certificatesRoot as a side effect. With the preference off and pdfName
        // "X.pdf", the result is the app files directory, then the certificates_directory folder,
        // then X.pdf. With it on, the base is the external Documents directory.
        if (prefsExternalDir) {
            certificatesRoot = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
        } else {
            certificatesRoot = new File(getContext().getFilesDir(), getString(R.string.certificates_directory));
        }
        return new File(certificatesRoot, pdfName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first lets this fragment replace the host's menu items with its own set.
        menu.clear();

        // Inflate the main menu and hide the options that do not apply here
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.action_show_with_download).setVisible(false);
        menu.findItem(R.id.action_show_all).setVisible(false);

        MenuItem menuItem = menu.findItem(R.id.action_show_certificate);
        // Guests always get the view icon. Non-guests get the view icon when the file exists and
        // the download icon when it does not; a null path keeps the icon from the menu resource.
        if (isGuestUser) {
            // and then we set the icon
            menuItem.setIcon(R.drawable.ic_action_viewpdf);
        } else {
            if (certificateFullPath != null) {
                if (certificateFullPath.exists()) {
                    // and then we set the icon
                    menuItem.setIcon(R.drawable.ic_action_viewpdf);
                } else {
                    // and then we set the icon
                    menuItem.setIcon(R.drawable.ic_action_downloadpdf);
                }
            }
        }
        // Muestra la opción de Ver certificado
        menuItem.setVisible(true);

        // Only non-guest users can request a recalibration email.
        menu.findItem(R.id.action_email_recalibration).setVisible(!isGuestUser);
        menu.findItem(R.id.action_filter_calibration).setVisible(false);
        menu.findItem(R.id.action_delete_all_certificates).setVisible(false);
        menu.findItem(R.id.action_share_certificate).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);

    }

    // Manejo de los botones en la Action Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled cases break out of the switch and then also call super; only the branches
        // that open a PDF return true early.
        switch (item.getItemId()) {
            case R.id.action_email_recalibration:
                // User requests an email asking for a recalibration
                onBtnSendMail();
                break;
            case R.id.action_show_certificate:
                // Shows the PDF, downloading it first if needed
                if (isGuestUser) {
                    // Guests skip the local file check because openPDF sends them through the host
                    // callback.
                    openPDF(pdfName);
                    return true;
                } else {
                    // certificateFullPath is set for non-guests when the row loads or is restored.
                    if (certificateFullPath.exists()) {
                        // The PDF is downloaded
                        openPDF(pdfName);
                        return true;
                    } else {
                        if (Utils.isOnline(getContext())) {
                            // There is connectivity
                            if (prefsDownloadOnlyWifi && !Utils.isWifiConnected(getContext())) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                                alertDialog.setTitle(getString(R.string.download_only_wifi_alert_title));

                                alertDialog.setMessage(getString(R.string.download_only_wifi_alert_message));

                                // Con mobile data & preference active
                                alertDialog.setPositiveButton(getString(R.string.download_anyway), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Descarga el archivo como en el click normal
                                        downloadCertificate();
                                    }
                                });

                                // Con mobile data & preference active
                                alertDialog.setNegativeButton(getString(R.string.change_settings), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Show Toast
                                        Utils.showToast(getActivity(), getString(R.string.check_connectivity_settings));
                                    }
                                });

                                alertDialog.show();
                            } else {
                                // Descarga normal
                                downloadCertificate();
                            }
                        } else {
                            // With no connection at all, the host activity decides how to report
                            // it.
                            mCallback.onNoConnectivity();
                        }
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openPDF(String pdfName) {

        // Guests and users who prefer the in-app reader go through the host callback. Everyone
        // else gets a content URI to an external viewer.
        if (prefsOpenWithApp || isGuestUser) {
            // mCallback method from Container Activity
            mCallback.onPDFSelected(pdfName);
        } else {
            try {
                // Relies on certificatesRoot set by getFullPath.
                File fileName = new File(certificatesRoot, pdfName);
                // The FileProvider authority is the package name. getUriForFile throws
                // IllegalArgumentException when the file is outside the provider's configured
                // paths, which the catch below logs.
                Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName(), fileName);
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the private file
                // through the content URI.
                Intent viewPDF = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(fileUri, "application/pdf")
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A null resolve result means no installed app handles PDFs, so a toast is shown
                // instead of an empty chooser.
                if (viewPDF.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(Intent.createChooser(viewPDF, getString(R.string.open_pdf_with)));
                } else {
                    Utils.showToast(getActivity(), getString(R.string.no_pdf_app_installed));
                }
            } catch (IllegalArgumentException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    // Descarga el certificado si es necesario, previamente consulta la ruta en el backend
    public void downloadCertificate() {

        // necessary final to be used inside inner classes
        final String[] certificateURL = new String[1];
        final CatAPI.GetCatAPI catAPI = CatAPI.getClient();
        String token = "";
        // Reads the "apache" column from the keys row with _id 1 and uses its value as the request
        // token.
        String[] columns = {"apache"};
        String[] id = {String.valueOf(1)};

        try {
            Cursor cursor = getActivity().getContentResolver().query(CalibrationProvider.CONTENT_URI_KEYS, columns, "_id=?", id, null);
            // With no row, a null cursor or an SQL error, the token stays "" and the request below
            // is skipped without any message to the user.
            if (cursor.getCount() > 0) {
                // Move to the first row
                cursor.moveToFirst();
                // The key is in the only requested column
                token = cursor.getString(0);
            }
            // Close the access to the table
            cursor.close();
        } catch (SQLException | NullPointerException e) {
            Crashlytics.logException(e);
        }

        // Ask the server for the path where the certificate is stored
        if (token != null && !token.equals("")) {
            // The server is sent the token, the PATH directory, nroexpediente and pdfName, and
            // returns the stored path.
            Call<CertificateURL> call = catAPI.getURL(token, PATH, nroexpediente, pdfName);
            call.enqueue(new Callback<CertificateURL>() {
                @Override
                public void onResponse(Call<CertificateURL> call, Response<CertificateURL> response) {
                    if (response.isSuccessful()) {
                        CertificateURL url = response.body();
                        // A reply equal to the certificate_not_found_server string means the
                        // server has no file, and a toast is shown. Any other path is appended to
                        // the cat_subdomain string to form the download URL.
                        if (!url.getPath().equals(getString(R.string.certificate_not_found_server))) {
                            certificateURL[0] = getString(R.string.cat_subdomain).concat(url.getPath());
                            Log.d("SERVICE", url.toString());
                            if (certificateURL[0] != null) {
                                // The local file is named after the URL's last path segment, and
                                // that name is the one later passed to openPDF.
                                final String certificateName = Uri.parse(certificateURL[0]).getLastPathSegment();
                                // Tries to create directory if does not exists
                                if (!certificatesRoot.exists()) {
                                    certificatesRoot.mkdirs();
                                    Log.e("APP", "Directory does not exists");
                                }
                                // Destination file of the download
                                File file = new File(certificatesRoot, certificateName);

                                // The dialog title appends the certificate number, and the dialog
                                // stays up until the download succeeds, fails or gets an
                                // unsuccessful response.
                                final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.download_dialog_title) + certificateNumber.getText().toString(), getString(R.string.download_in_progress));
                                Log.d("Download", "Starting download");


                                // Descarga con Retrofit
                                catAPI.getCertificatePDF(certificateURL[0]).progress(new ProgressListener() {
                                    @Override
                                    public void onProgress(final Download download, final long bytesWritten, final long bytesDone, final long contentLength) {
                                        // The percentage is bytesDone times 100 divided by
                                        // contentLength, using float math, then truncated; 512000
                                        // of 2048000 bytes gives 25.
                                        dialog.setProgress((int) (bytesDone * 100.0F / contentLength));
                                    }
                                }).to(file).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        Log.d(TAG, response.message());
                                        // On success the row is marked downloaded, the stored
                                        // directory size is recomputed, and the new file is
                                        // opened.
                                        if (response.isSuccessful()) {
                                            Log.e(TAG, "Download Successful " + certificateName);
                                            // Actualiza el campo donde se indica si el certificado ha sido descargado
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("downloaded_certificate", DOWNLOADED);
                                            try {
                                                // The row is matched by nref, the same key used when
                                                // the flag is resynchronised in onActivityCreated.
                                                mContentResolver.update(CalibrationProvider.CONTENT_URI_DATA, contentValues, "nref=?", new String[]{String.valueOf(nrefe)});
                                            } catch (SQLiteException | NullPointerException e) {
                                                Crashlytics.logException(e);
                                            }
                                            // Recalculate the size of the files after download
                                            FileManagerService.getSizeDirectory(getContext());
                                            openPDF(certificateName);
                                        }
                                        // Dismissed for both successful and unsuccessful
                                        // responses.
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        // A transport failure only logs and dismisses the dialog;
                                        // the user sees no toast.
                                        Log.e(TAG, t.getMessage());
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.certificate_not_found_message));
                        }
                    } else {
                        // A non-2xx reply for the path request shows the generic download error.
                        Log.d("SERVICE", String.valueOf(response.body()));
                        Utils.showToast(getActivity(), getString(R.string.error_certificate_download));
                    }
                }

                @Override
                public void onFailure(Call<CertificateURL> call, Throwable t) {
                    // A network failure of the path request shows the same download error toast.
                    Utils.showToast(getActivity(), getString(R.string.error_certificate_download));
                }


            });
        }
    }

    // Send an email to request for a recalibration
    public void onBtnSendMail() {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        email.setType("message/rfc822");
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.recalibration));
        // The body joins fixed strings with the manufacturer, model, identification, certificate
        // number and calibration dates currently shown, so the views must already be filled.
        email.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.body_email) + " " + manufacturer.getText() + ", " + model.getText() + ", " + identification.getText() + " " + getString(R.string.body_email2) + " " + certificateNumber.getText() + " " + getString(R.string.body_email3) + " " + calibrationDates.getText() + "\n\n\n" + getString(R.string.send_from));
        //send the mail
        try {
            // When no app can send the email, startActivity throws ActivityNotFoundException,
            // which is caught below.
            startActivity(Intent.createChooser(email, getString(R.string.sending_email)));
        } catch (ActivityNotFoundException ex) {
            //if mail client is not installed then show message
            Utils.showToast(getActivity(), getString(R.string.no_certificate));
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only logs that the fragment resumed; no state is refreshed here.
        Log.wtf(TAG, "onResume CalibratedItemFragment");
    }
}
