/*
 * Displays the certificate data read from an NFC tag and colours the screen by the outcome of the
 * tag's signature checks. On first creation, onActivityCreated reads the tag data, the certificate
 * type and the SIGNED, SIGNATURE and CERTIFICATE_CHAIN flags from the fragment arguments. From
 * these it picks a status image and a colour set, fills the text views and works out the local
 * path of the certificate PDF. After recreation it restores the texts, colours and logos from the
 * saved bundle instead. onCreateOptionsMenu sets the show-certificate action's icon and visibility
 * from that path, and choosing the action calls openPDF. openPDF either passes the file name to
 * the host activity or opens the file in an external viewer, according to a user preference.
 */
package com.calsator.catapp.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import com.calsator.catapp.datamodel.TagData;
import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Show the data obtained from a NFC tag
 */
public class CalibratedItemNfcTagFragment extends Fragment {
    private static final String TAG = CalibratedItemNfcTagFragment.class.getCanonicalName();

    /**
     * Assigned in onAttach by casting the host context, so a host that does not implement the
     * interface makes attachment throw ClassCastException.
     */
    private OnNfcTagItemFragmentScanned mCallback;  // Container Activity must implement this interface
    private ContentResolver mContentResolver;

    /**
     * Preferences are read once in onActivityCreated, and the booleans keep those values for the
     * life of the fragment.
     */
    private SharedPreferences sharedPreferences;
    private boolean prefsOpenWithApp, prefsDownloadOnlyWifi, prefsExternalDir;
    /**
     * Filled only from the "TAG_DATA" argument on first creation; the saved-state branch does not
     * restore it.
     */
    private TagData mTagDataNFC;

    private static final String PATH = "/certificates/";

    private TextView certificateNumber, item, manufacturer, issueDate, calibrationDates, issuedBy, signedBy,
            model, identification, applicant, internalCode, internalIssue, contentVerified;
    private String nrefe, nroexpediente;

    private ImageView logoIlacEnac, logoCAT, tagImage;
    private Date startDate, endDate;
    private AlertDialog dialog;

    private SimpleDateFormat month=new SimpleDateFormat("MM");
    private SimpleDateFormat year=new SimpleDateFormat("yyyy");
    private MenuItem mMenuShowPdf;
    /**
     * certificatesRoot is assigned only inside getFullPath, and openPDF later reuses it as the
     * folder of the PDF.
     */
    private File certificatesRoot, certificateFullPath;
    private String pdfName;

    /**
     * nfcData becomes true once tag data has been shown; isGuestUser comes from the stored user
     * id; mTagIsInDb comes from the "UUID_MATCHES" argument and gates the PDF menu item.
     */
    private boolean nfcData = false, isGuestUser = false, mTagIsInDb = false;

    /**
     * These codes are compared with the int stored under "TYPE_CERTIFICATE" to choose which logos
     * are shown.
     */
    private static final int ENAC_CERTIFICATE = 1;
    private static final int CAT_CERTIFICATE = 2;
    private static final int DOWNLOADED = 1;

    /**
     * The colours hold resolved colour ints, not resource ids, while mStatusImage holds a drawable
     * resource id; both are saved so a recreated view can be painted again.
     */
    private int mTypeCertificate, mBackgroundColor, mLabelColor, mTextColor, mStatusImage;

    private AlertDialog.Builder builder;

    /**
     * Callback interface that all containers activities must implement
     */
    public interface OnNfcTagItemFragmentScanned {
        void onNoConnectivity();
        void onPDFSelected(String pdfName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without attaching to the container, as the fragment manager adds the view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_calibrated_item_tag_nfc, container, false);

        // Without this call onCreateOptionsMenu would never be invoked for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContentResolver = getActivity().getContentResolver();

        mCallback = (OnNfcTagItemFragmentScanned) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are read back from the text views, so these fields must already have been found
        // in onActivityCreated; each key here has a matching read in the saved-state branch there.
        outState.putString("CERTIFICATE", certificateNumber.getText().toString());
        outState.putString("APPLICANT", applicant.getText().toString());
        outState.putString("MANUFACTURER", manufacturer.getText().toString());
        outState.putString("MODEL", model.getText().toString());
        outState.putString("IDENTIFICATION", identification.getText().toString());
        outState.putString("CALIBRATION_DATES", calibrationDates.getText().toString());
        outState.putString("ITEM", item.getText().toString());
        outState.putString("ISSUE_DATE", issueDate.getText().toString());
        outState.putString("NREF", internalCode.getText().toString());
        outState.putString("NUM_EXP", internalIssue.getText().toString());
        // Non-text state goes alongside the texts so the status image, colours and logos can be
        // rebuilt without the original arguments.
        outState.putInt("TYPE_CERTIFICATE", mTypeCertificate);
        outState.putBoolean("NFC_DATA", nfcData);
        outState.putInt("BACKGROUND", mBackgroundColor);
        outState.putInt("TEXT_COLOR", mTextColor);
        outState.putInt("STATUS_IMAGE", mStatusImage);
        outState.putString("SIGNER", signedBy.getText().toString());
        outState.putString("ISSUER", issuedBy.getText().toString());
        outState.putString("VERIFIED", contentVerified.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Because the instance is retained, fields such as mLabelColor, certificateFullPath and
        // pdfName keep their values across a configuration change even though they are not written
        // to the bundle.
        setRetainInstance(true);    // This will retain the data after screen rotation (no onCreate is called)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Defaults: open PDFs inside the app, download on any network, and store files in internal
        // storage.
        prefsOpenWithApp = sharedPreferences.getBoolean(getString(R.string.pref_native_pdf_reader), true);
        prefsDownloadOnlyWifi = sharedPreferences.getBoolean(getString(R.string.pref_download_pdf), false);
        prefsExternalDir = sharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false);

        String userId = sharedPreferences.getString(getString(R.string.user_id), "");
        // Guest status is a plain string comparison between the stored user id and the guest login
        // string resource.
        isGuestUser = userId.equals(getString(R.string.guest_login));

        // Loaded once and applied to each value and label view below.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/din1451alt.ttf");  //Set the typeface (DIN 1451)

        // Every lookup goes through getView(). A NullPointerException here is logged to
        // Crashlytics and swallowed, so any field not yet assigned stays null for the code that
        // follows.
        try {
            tagImage = getView().findViewById(R.id.tag_scan_status);
            contentVerified = getView().findViewById(R.id.tag_verified);
            contentVerified.setTypeface(tf, Typeface.BOLD);
            signedBy = getView().findViewById(R.id.tag_signed_by);
            signedBy.setTypeface(tf, Typeface.ITALIC);
            issuedBy = getView().findViewById(R.id.tag_issued_by);
            issuedBy.setTypeface(tf, Typeface.ITALIC);

            ((TextView) getView().findViewById(R.id.certificate_number_label_nfc)).setTypeface(tf);
            certificateNumber = getView().findViewById(R.id.certificate_number_nfc);
            certificateNumber.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.cat_item_certificate_nfc)).setTypeface(tf);
            ((TextView) getView().findViewById(R.id.street_item_certificate_nfc)).setTypeface(tf);
            ((TextView) getView().findViewById(R.id.address_item_certificate_nfc)).setTypeface(tf);
            ((TextView) getView().findViewById(R.id.fax_phone_item_certificate_nfc)).setTypeface(tf);
            ((TextView) getView().findViewById(R.id.mail_web_item_certificate_nfc)).setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_item_label_nfc)).setTypeface(tf);
            item = getView().findViewById(R.id.certificate_item_nfc);
            item.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_applicant_label_nfc)).setTypeface(tf);
            applicant = getView().findViewById(R.id.certificate_applicant_nfc);
            applicant.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_manufacturer_label_nfc)).setTypeface(tf);
            manufacturer = getView().findViewById(R.id.certificate_manufacturer_nfc);
            manufacturer.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_device_label_nfc)).setTypeface(tf);
            model = getView().findViewById(R.id.certificate_device_nfc);
            model.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_identification_label_nfc)).setTypeface(tf);
            identification = getView().findViewById(R.id.certificate_identification_nfc);
            identification.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_calibration_dates_label_nfc)).setTypeface(tf);
            calibrationDates = getView().findViewById(R.id.certificate_calibration_dates_nfc);
            calibrationDates.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_issue_date_label_nfc)).setTypeface(tf);
            issueDate = getView().findViewById(R.id.certificate_issue_date_nfc);
            issueDate.setTypeface(tf);
            ((TextView) getView().findViewById(R.id.certificate_calibration_internal_code_label_nfc)).setTypeface(tf);
            // Both logo views are kept so their images can be swapped by certificate type further
            // down.
            logoIlacEnac = getView().findViewById(R.id.logoIlacENACCertificateNfc);
            logoCAT = getView().findViewById(R.id.logoCATCertificateNfc);
            internalCode = getView().findViewById(R.id.certificate_calibration_internal_code_nfc);
            internalCode.setTypeface(tf);
            internalIssue = getView().findViewById(R.id.certificate_calibration_internal_issue_nfc);
            internalIssue.setTypeface(tf);

        } catch (NullPointerException e) {
           Crashlytics.logException(e);
        }

        // A non-null bundle means the view is being rebuilt, so values come from what
        // onSaveInstanceState stored rather than from the arguments.
        if (savedInstanceState != null) {
            certificateNumber.setText(savedInstanceState.getString("CERTIFICATE"));
            applicant.setText(savedInstanceState.getString("APPLICANT"));
            manufacturer.setText(savedInstanceState.getString("MANUFACTURER"));
            model.setText(savedInstanceState.getString("MODEL"));
            identification.setText(savedInstanceState.getString("IDENTIFICATION"));
            calibrationDates.setText(savedInstanceState.getString("CALIBRATION_DATES"));
            item.setText(savedInstanceState.getString("ITEM"));
            issueDate.setText(savedInstanceState.getString("ISSUE_DATE"));
            internalCode.setText(savedInstanceState.getString("NREF"));
            internalIssue.setText(savedInstanceState.getString("NUM_EXP"));
            contentVerified.setText(savedInstanceState.getString("VERIFIED"));
            signedBy.setText(savedInstanceState.getString("SIGNER"));
            issuedBy.setText(savedInstanceState.getString("ISSUER"));

            // Restore the status icon, backgrounds and text colours
            tagImage.setImageResource(mStatusImage = savedInstanceState.getInt("STATUS_IMAGE"));
            // mLabelColor is passed with whatever value the retained instance still holds, while
            // the background and text colours are restored from the bundle.
            changeUI(mBackgroundColor = savedInstanceState.getInt("BACKGROUND"), mLabelColor,
                    mTextColor = savedInstanceState.getInt("TEXT_COLOR"));

            // ENAC type shows the ILAC/ENAC logo plus the full CAT logo, and CAT type shows the
            // ruler logo with the second logo hidden; any other value leaves the layout's own
            // images.
            if(savedInstanceState.getInt("TYPE_CERTIFICATE") == ENAC_CERTIFICATE) {
                logoIlacEnac.setImageResource(R.drawable.logo_ilac_enac);
                logoCAT.setVisibility(View.VISIBLE);
                logoCAT.setImageResource(R.drawable.logo_cat_full);
            } else if(savedInstanceState.getInt("TYPE_CERTIFICATE") == CAT_CERTIFICATE) {
                logoIlacEnac.setImageResource(R.drawable.logo_cat_ruler);
                logoCAT.setVisibility(View.GONE);
            }

        } else {
            // The arguments must be present here, as the bundle is used without a null check.
            Bundle bundle = this.getArguments();

            mTagDataNFC = bundle.getParcelable("TAG_DATA");
            mTypeCertificate = bundle.getInt("TYPE_CERTIFICATE");
            mTagIsInDb = bundle.getBoolean("UUID_MATCHES");

            if(bundle.getInt("TYPE_CERTIFICATE") == ENAC_CERTIFICATE) {
                logoIlacEnac.setImageResource(R.drawable.logo_ilac_enac);
                logoCAT.setVisibility(View.VISIBLE);
                logoCAT.setImageResource(R.drawable.logo_cat_full);
            } else if(bundle.getInt("TYPE_CERTIFICATE") == CAT_CERTIFICATE) {
                logoIlacEnac.setImageResource(R.drawable.logo_cat_ruler);
                logoCAT.setVisibility(View.GONE);
            }

            // The status is chosen as follows: not SIGNED gives the not-signed state; SIGNED with
            // a good SIGNATURE and a valid CERTIFICATE_CHAIN gives the normal CAT colours; a good
            // SIGNATURE with a failed chain gives the chain-not-verified state; and a bad
            // SIGNATURE gives the bad-signature state. For example, SIGNED=true, SIGNATURE=true,
            // CERTIFICATE_CHAIN=false ends with cat_tag_chain_not_verified and the chain-failed
            // text.
            if(!bundle.getBoolean("SIGNED")) {
                tagImage.setImageResource(mStatusImage = R.drawable.cat_tag_nfc_no_signature);
                contentVerified.setText(getString(R.string.tag_not_signed));

                mBackgroundColor = ContextCompat.getColor(getContext(), R.color.TagNotSignedColorLight);
                mLabelColor = ContextCompat.getColor(getContext(), R.color.TagNotSignedColorDark);
                mTextColor = ContextCompat.getColor(getContext(), R.color.TagNotSignedColor);

                changeUI(mBackgroundColor, mLabelColor, mTextColor);

                // With no signature there is no signer or issuer to show, so both lines are
                // removed from the layout.
                signedBy.setVisibility(View.GONE);
                issuedBy.setVisibility(View.GONE);

            } else {

                signedBy.setVisibility(View.VISIBLE);
                issuedBy.setVisibility(View.VISIBLE);
                // Each line is the label resource, two spaces, then the name from the arguments,
                // so "SIGNER" and "ISSUER" must be present whenever "SIGNED" is true.
                signedBy.setText(getString(R.string.tag_signature_by).concat("  ").concat(bundle.getString("SIGNER")));
                issuedBy.setText(getString(R.string.tag_signature_issued_by).concat("  ").concat(bundle.getString("ISSUER")));

                if (bundle.getBoolean("SIGNATURE")) {
                    // This text is overwritten in the else branch below when the certificate chain
                    // fails.
                    contentVerified.setText(getString(R.string.tag_content_verified_ok));

                    if(bundle.getBoolean("CERTIFICATE_CHAIN")) {
                        tagImage.setImageResource(mStatusImage = R.drawable.cat_tag_nfc);
                        mBackgroundColor = ContextCompat.getColor(getContext(), R.color.CATColorLight);
                        mLabelColor = ContextCompat.getColor(getContext(), R.color.CATColorDark);
                        mTextColor = ContextCompat.getColor(getContext(), R.color.CATColor);

                        changeUI(mBackgroundColor, mLabelColor, mTextColor);

                    } else {
                        tagImage.setImageResource(mStatusImage = R.drawable.cat_tag_chain_not_verified);
                        contentVerified.setText(getString(R.string.tag_chain_certificate_verified_ko));

                        mBackgroundColor = ContextCompat.getColor(getContext(), R.color.TagChainNotVerifiedColorLight);
                        mLabelColor = ContextCompat.getColor(getContext(), R.color.TagChainNotVerifiedColorDark);
                        mTextColor = ContextCompat.getColor(getContext(), R.color.TagChainNotVerifiedColor);

                        changeUI(mBackgroundColor, mLabelColor, mTextColor);
                    }


                } else {

                    tagImage.setImageResource(mStatusImage = R.drawable.cat_tag_nfc_bad_signature);
                    contentVerified.setText(getString(R.string.tag_content_verified_ko));

                    mBackgroundColor = ContextCompat.getColor(getContext(), R.color.TagBadSignatureColorLight);
                    mLabelColor = ContextCompat.getColor(getContext(), R.color.TagBadSignatureColorDark);
                    mTextColor = ContextCompat.getColor(getContext(), R.color.TagBadSignatureColor);

                    changeUI(mBackgroundColor, mLabelColor, mTextColor);
                }
            }

            // When no tag data came in, the value views keep whatever text the layout gives them.
            if(mTagDataNFC != null) {
                nfcData = true;
                certificateNumber.setText(mTagDataNFC.getCertificateNumber());
                item.setText(mTagDataNFC.getItem());
                manufacturer.setText(mTagDataNFC.getManufacturer());
                model.setText(mTagDataNFC.getModel());
                identification.setText(mTagDataNFC.getIdentification());
                applicant.setText(mTagDataNFC.getApplicant());
                calibrationDates.setText(mTagDataNFC.getCalibrationDate());
                issueDate.setText(mTagDataNFC.getIssueDate());
                internalCode.setText(mTagDataNFC.getInternalCode());
                internalIssue.setText(mTagDataNFC.getInternalIssue());
                // The path is resolved only when the tag names a PDF, so certificateFullPath stays
                // null otherwise, and the menu and item handler treat null as having no file.
                pdfName = mTagDataNFC.getFilePdf();

                if(pdfName != null) {
                    certificateFullPath = getFullPath();
                }
            }
        }
        // Runs in both branches, so the title always follows the certificate number currently on
        // screen.
        getActivity().setTitle(certificateNumber.getText().toString());
    }

    // Sets the certificate NFC colors
    private void changeUI(int backgroundColor, int labelColor, int textColor) {
        // Paints the four container backgrounds and the three status texts; the label text views
        // are not touched here.
        getView().findViewById(R.id.scan_tag_tag_nfc).setBackgroundColor(backgroundColor);
        getView().findViewById(R.id.scan_tag_content_info).setBackgroundColor(backgroundColor);
        getView().findViewById(R.id.scan_tag_content_signed_by).setBackgroundColor(backgroundColor);
        getView().findViewById(R.id.scan_tag_content_issued_by).setBackgroundColor(backgroundColor);
        contentVerified.setTextColor(textColor);
        signedBy.setTextColor(textColor);
        issuedBy.setTextColor(textColor);
    }

    private File getFullPath() {
        // The external choice uses the app-specific Documents folder and the internal choice uses
        // the app files folder, each with the certificates subfolder. For example, with
        // prefsExternalDir false and pdfName "a.pdf", the result is
        // filesDir/<certificates_directory>/a.pdf.
        if(prefsExternalDir) {
            certificatesRoot = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
        } else {
            certificatesRoot = new File(getContext().getFilesDir(), getString(R.string.certificates_directory));
        }

        // Also leaves certificatesRoot set as a side effect, which openPDF depends on.
        return new File(certificatesRoot, pdfName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so the shared main menu inflated next does not add items next
        // to ones already present.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        // Actions from the shared menu that do not apply to a single scanned tag are hidden.
        menu.findItem(R.id.action_show_with_download).setVisible(false);
        menu.findItem(R.id.action_show_all).setVisible(false);

        mMenuShowPdf = menu.findItem(R.id.action_show_certificate);

        // Guests, or users whose PDF is already on disk, get the view-PDF icon; otherwise the icon
        // from the menu resource is kept.
        if(isGuestUser) {
            mMenuShowPdf.setIcon(R.drawable.ic_action_viewpdf);

        } else if(certificateFullPath != null && certificateFullPath.exists()){
            mMenuShowPdf.setIcon(R.drawable.ic_action_viewpdf);

        }

        // Visibility is only set when a path is known, and then needs both an existing file and a
        // tag found in the database; with no path the item keeps its menu-resource visibility.
        if(certificateFullPath != null) {
            mMenuShowPdf.setVisible(certificateFullPath.exists() && mTagIsInDb);
        }

        menu.findItem(R.id.action_email_recalibration).setVisible(false);
        menu.findItem(R.id.action_filter_calibration).setVisible(false);
        menu.findItem(R.id.action_delete_all_certificates).setVisible(false);
        menu.findItem(R.id.action_share_certificate).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_show_certificate:
                // Same test as the icon choice in onCreateOptionsMenu. When it fails, the event
                // goes to the superclass and its result is returned.
                if (isGuestUser || (certificateFullPath != null && certificateFullPath.exists())) {
                    openPDF(pdfName);
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
        Show this PDF in the app viewer or in an external PDF application
     */
    private void openPDF(String pdfName) {
        // With the in-app reader preference on (the default), only the file name reaches the host
        // activity, which decides how to show it.
        if(prefsOpenWithApp) {
            mCallback.onPDFSelected(pdfName);

        } else {
            try {
                // Built from certificatesRoot as left by getFullPath rather than from
                // certificateFullPath.
                File lastClickedFile = new File(certificatesRoot, pdfName);

                // The package name is used as the FileProvider authority, so it must match the
                // provider declared for the app. A file outside the provider's configured paths
                // makes this throw IllegalArgumentException, which is caught and logged below.
                Uri certificateUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName(), lastClickedFile);
                // setFlags replaces all flags with the read grant, letting the receiving viewer
                // open the content URI without storage permission.
                Intent certificateIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(certificateUri, "application/pdf")
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // resolveActivity returns null when no installed app handles PDF viewing; in that
                // case a toast is shown instead of an empty chooser.
                if (certificateIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(Intent.createChooser(certificateIntent, getString(R.string.open_pdf_with)));

                } else {
                    Utils.showToast(getActivity(), getString(R.string.no_pdf_app_installed));
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs every resume at the Log.wtf level under a fixed tag rather than the TAG field.
        Log.wtf("CalibratedItemFragment", "onResume CalibratedItemFragment");
    }
}
