/*
 * Reads NDEF tags delivered in NFC intents, turns a versioned newline-separated payload into
 * TagData and, for signed three-record tags, checks an ECDSA signature and a fixed two-certificate
 * chain. The host calls processNFC on the UI thread, which vibrates, looks up the tag UID through
 * the calibration content provider and starts an NdefReaderTask. The task parses and verifies in
 * the background, writing result flags into the shared extrasBundle and the mIssuer and mSigner
 * fields. onPostExecute then hands that bundle to the host's OnTagReadedListener.
 * onActivityCreated must run before processNFC, since it sets the preferences and the view fields
 * that scanning uses.
 */
package com.calsator.catapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsator.catapp.R;
import com.calsator.catapp.datamodel.TagData;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.nfc.NFCHelper;
import com.calsator.catapp.nfc.signature.m2m.M2MChainVerifier;
import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.DLSet;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class NfcScanFragment extends Fragment {

    static final String AAR_DOMAIN = "com.calsator.catapp";
    /**
     * Record type that, like "text/x-vCard", is accepted as the first record of a three-record
     * tag; that record's payload is then part of the signed bytes.
     */
    static final String EXTERNAL_ANDROID_TYPE = "android.com:pkg";


    private NFCHelper nfcHelper;
    private static final int VIBRATION_MS = 100;
    private static final String INTENT_TAG_READED_ACTION = "TAG_READED";
    private static final String EXTERNAL_TYPE = "vnd.android.nfc://ext/";
    private static final String EXTERNAL_ENAC_TYPE = "calsator.com:enac";
    private static final String EXTERNAL_CAT_TYPE = "calsator.com:tag";
    private static final String EXTERNAL_DEMO_TYPE = "calsator.com:demo";
    /**
     * Type string the third record must carry before any signature check is attempted.
     */
    private static final String SIGNATURE_RTD = "Sig";
    /**
     * Bit masks for the first byte of an NDEF record header. SR and MB are ORed with the record's
     * TNF when record headers are rebuilt for signature checking.
     */
    private static final byte SR = (byte) 0x10;
    private static final byte CF = (byte) 0x20;
    private static final byte ME = (byte) 0x40;
    private static final byte MB = (byte) 0x80;
    private static final byte IL = (byte) 0x08;
    private static final byte CT = (byte) 0x88;
    private static final String TAG = "NfcScanFragment";
    private Vibrator scanVibrator;
    private Tag tagNFC;
    private OnTagReadedListener mCallback;
    private TextView mNfcText;

    private FirebaseAnalytics mFirebaseAnalytics;

    // Layout version strings
    private static final String V1 = "v1";
    // Layout versions numerics
    private static final int REGISTERS_V1 = 12;

    // Root CA certificate (self signed)
    private static final String ROOT_CERTIFICATE_CAT = "MIIGTzCCBDegAwIBAgIJAO9j6lNhOJDeMA0GCSqGSIb3DQEBCwUAMIG9MQswCQYDVQQGEwJFUzESMBAGA1UECAwJQmFyY2Vsb25hMSIwIAYDVQQHDBlQYWxhdS1Tb2xpdMKFIGkgUGxlZ2FtYW5zMS4wLAYDVQQKDCVDYWxpYnJhY2nCom4gQXNpc3RlbmNpYSBUwoJjbmljYSBTLkwuMQ8wDQYDVQQLDAZDQVQgU0wxFzAVBgNVBAMMDkNBVCBTTCBSb290IENBMRwwGgYJKoZIhvcNAQkBFg1pdEBjYXRiY24uY29tMB4XDTE3MDgxOTE0NDQ1N1oXDTM3MDgxNDE0NDQ1N1owgb0xCzAJBgNVBAYTAkVTMRIwEAYDVQQIDAlCYXJjZWxvbmExIjAgBgNVBAcMGVBhbGF1LVNvbGl0woUgaSBQbGVnYW1hbnMxLjAsBgNVBAoMJUNhbGlicmFjacKibiBBc2lzdGVuY2lhIFTCgmNuaWNhIFMuTC4xDzANBgNVBAsMBkNBVCBTTDEXMBUGA1UEAwwOQ0FUIFNMIFJvb3QgQ0ExHDAaBgkqhkiG9w0BCQEWDWl0QGNhdGJjbi5jb20wggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCgV8S/bx2BiscWGwLuqOyxzpR5VHYhQb/e3c4UMrlnN/x7DhOb3og4xzicMdjW5Jj+MfuICdY01ruWm4mAUKKefKygTClsJmqUBkEeKFdR6XU6Yckf+71Vtt7YD91WmCm4vBJ3ZslRqVq9dRUpoQs73v6QvICDYXsdRDWaq9uYPiwulW42h3VB7T/i/jpAUVnPlJ4QbDAMBfq3HWCOJ4Lqq+44qfl1DvC93V4jFtAscK/3trVMw5xRNQ5W0uNNq058WLUovoeui+FLtPNhRUM3RLQAyt9peixmsCCliX17kjT53anv9HvlGo4X2eXMqukKDvAi2P8TDgKIP5es3YVzfBywsq79Ndow+W7a8qevwLJKk16Scio3OtHEu0Gryaq+SmdsI+It0se7ds8pFQWYGnhimdwOqF1rFEVAqf2FK9j9Dj6C3xIYp/4Y0PqOeeNXuSph2POR9TlIKY9wHtN9qFcQ6Wd5fzIdy5s7hogRi/qRPIrxK114sAagC12I2xM8b9I588ablobeNd8H1xi8u2E/O/3BDMCPpTdPZBn/ePksuuDmHlrkx4YhPyLYf2IsnIXiO/NH4oOZfR76+lNOUizCu/GgmBLNrcjkRm5Xj1XC/rT58rYoFMz7rP6by8RSYSjntxPz3ZTJW/CEL3kgIcbMPTjeBzsbfOEF7D6PMQIDAQABo1AwTjAdBgNVHQ4EFgQUOaBxUPa9yW63JM95eB5FrNewtQQwHwYDVR0jBBgwFoAUOaBxUPa9yW63JM95eB5FrNewtQQwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAgEAkLVSBI4LBzdO36bu86FSxnzDfpn4qqW/kcx7riSWoFsy1cG21iuQlbWnfESQjQo1koS4MCdKxSYGT+0wDGFfULyKvJabDk3/lcRyp0p9SXiWJEBagRbjkgprY6mNRey2ZMMpTuI8rYUf4vg2PXuCJ/USZN2iQYuiHDFGAtIPb1RbMtMbUDvzlwtUZPK7OqozRON62ExmyEFJkgwhAKroqi0bkbh88/Bp7Wsz4XXZnLg5VHJjfEDJ3ZZyY7jpS3zlxtzJAxigpxiX4adhOpDQX188nLxeRKTQQeLQdi07d/6K7Uh9cvwP/Hqv/DX+1Evuy91mVS/vfd0jr8AOvxOpv8N1xgQW4Il4zqxoi+aioJdXEpNfFPXMxndrQAUtNWkjhRmmkZdKlC+icGKbq4FzO/onPrCEnuplGemJj1FLuo9FiSu+wWHFRtnmglCaVHd+KIafuWeiQ7A4YcJyFd6/C9Fbvih88qOLRfNoqBLgo+fwvExSrgPANC6QJdQA9anpIabRmF1hvYqvV6jjlyaB+CXu7HV3l7vC4z+lMWknSbjS6v8VRhNnbjfC0WR8XQdxwJyDpfZaiROe0aEW+SDICfAiqwk5I8uSi6HJBz6taQ5ueNzFO/l1X/uSay6RD6rbUiEWcpCb8HLZY01+WWzSbEEYo5ZdFr89uMjX+9Mlkvk=";

    private static final String SIGNATURE_CERTIFICATE_CAT = "MIIENDCCAhwCCQD8ruTc2WeaWzANBgkqhkiG9w0BAQsFADCBvTELMAkGA1UEBhMC\nRVMxEjAQBgNVBAgMCUJhcmNlbG9uYTEiMCAGA1UEBwwZUGFsYXUtU29saXTChSBp\nIFBsZWdhbWFuczEuMCwGA1UECgwlQ2FsaWJyYWNpwqJuIEFzaXN0ZW5jaWEgVMKC\nY25pY2EgUy5MLjEPMA0GA1UECwwGQ0FUIFNMMRcwFQYDVQQDDA5DQVQgU0wgUm9v\ndCBDQTEcMBoGCSqGSIb3DQEJARYNaXRAY2F0YmNuLmNvbTAeFw0xNzA4MTkxNTUy\nMTZaFw0zNzA4MTQxNTUyMTZaMIHEMQswCQYDVQQGEwJFUzESMBAGA1UECAwJQmFy\nY2Vsb25hMSEwHwYDVQQHDBhQYWxhdS1Tb2xpdGEgaSBQbGVnYW1hbnMxLDAqBgNV\nBAoMI0NhbGlicmFjaW9uIEFzaXN0ZW5jaWEgVGVjbmljYSBTLkwuMRgwFgYDVQQL\nDA9MYWJvcmF0b3JpbyBDQVQxDzANBgNVBAMMBkNBVCBTTDElMCMGCSqGSIb3DQEJ\nARYWbGFib3JhdG9yaW9AY2F0YmNuLmNvbTBZMBMGByqGSM49AgEGCCqGSM49AwEH\nA0IABHY+hrukUAnVUzv8JTUcXpnEMngWsMcR3un4z+NQcOXVCEwoLbaXRe6mHb2u\nhadxpcymU9fwFWD0hyLe4TQhYmIwDQYJKoZIhvcNAQELBQADggIBABUDbCm7F2d0\nWQBHgDkaz0YJmEaGoAb8R+1iK6C3C5XHCz+zGyN7qLz59JhntWWVrV4DlFmTOT+2\ndKL2UuZfRpSbo9u4URHVbz9zQK/YEqZIrN0n/yMW28UVZJFsNKMZ2YLE/xmUEE1h\nkpZcuJ6ciHWP682siEz1z5xGNn1V0U9PRdsvDaq83QGKwR2a55lz7vDhbG07Nnpq\nCISkh1BKPz5ht0wl6n+imQ1VMdXOjx2d5I4TdEt6b7zOVzRtlm2+7dMH2ZIDhXQ2\n1TXvvoksskNyLKb+e1f9PHvXp1/7SKOK2S6tkb1Fzazu6qMwxOvAt+Ad62j3ZVV/\n83cpJ33KT4yUq0CIb+PH+fBXwZQ1X9QyYUvCodk0sIflEMFcYEs7kcY+xuSHT4iw\n3bQTSZ02NwKS4Do5pxABiFCTVPxjpNbiaA5oKegg43kZCS3NaRHdUBajsY12WlVy\n+rzfoohQK269lX+gmc6QYR3wa41vNsaOLUcbHiksQ2yCaUdrUpATnldarFw+tBAl\nzAVlBFuws4wZUBiQSSYAOut3SE2WyLRpf1AcDVwVtfrdlUF0L616HhHPaCl62awE\nPcSMR/BVnJ3Pk3FHI2jR0i06NwSM+02NSI1N0h4QDf8XR/e1H9Xzysi5A9bOf+4A\n60qc0Pzs6DldXaa+YrMGtUfdhOb/qiwB";
    /**
     * Values stored under TYPE_CERTIFICATE: ENAC_CERTIFICATE when the data record has the ENAC
     * type, CAT_CERTIFICATE for any other three-record tag.
     */
    private static final int ENAC_CERTIFICATE = 1;
    private static final int CAT_CERTIFICATE = 2;

    // In case the received information is signed, we need to keep the certicate issuer and the signer
    private String mSigner;
    private String mIssuer;
    private MediaPlayer scanSound;
    // Extras passed to the listener once the tag has been read.
    private Bundle extrasBundle = new Bundle();
    private SharedPreferences mSharedPreferences;
    private ProgressBar mProgressBar;
    /**
     * Set from the provider lookup when the UID is registered and sent to analytics. When there is
     * no match it keeps its earlier value.
     */
    private String mUid = "";
    /**
     * Scan counter read from the tag by NFCHelper and reported to analytics as num_scans.
     */
    private int mTagCounter;
    private String mCaEntity;
    private byte[] mCertificateIssuer;
    private byte[] mCertificateSigner;
    /**
     * Largest payload length that fits the one-byte length field of a short record. A longer
     * payload gets a four-byte length when the header is rebuilt.
     */
    private static final int MAX_PAYLOAD = 255;

    /**
     * Implemented by the host activity. It receives the extras bundle after a tag has been parsed.
     */
    public interface OnTagReadedListener {
        public void onTagReaded(Bundle data) ;
    }
    static {
        // Inserting the provider at position 1 makes it preferred for JCA lookups such as
        // CertificateFactory.getInstance("X.509") in this class.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    public NfcScanFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Indicates this fragment would like to be notified about options menu creation
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_nfc, container, false);
    }

    @Override
    public void onAttach (Context context){
        super.onAttach(context);
        try {
            // If the host does not implement the listener, the ClassCastException is only logged
            // and mCallback stays null.
            mCallback = (OnTagReadedListener) context;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The helper, the sound and the vibrator are created once per fragment instance. Because
        // the instance is retained, they survive configuration changes.
        nfcHelper = new NFCHelper(getActivity());
        scanSound = new MediaPlayer();
        scanSound.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        scanSound = MediaPlayer.create(getActivity(), R.raw.scan);
        // getSystemService may return null. processNFC checks for that before vibrating.
        scanVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setRetainInstance(true);
    }
    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A guest session is detected by comparing the stored user id with the guest_login string.
        // An absent id reads as "" and so counts as not guest.
        String preferencesUserId = mSharedPreferences.getString(getString(R.string.user_id),"");
        boolean visibility = false;
        if (preferencesUserId.equals(getString(R.string.guest_login))){
            visibility = true;
        }

        ImageView imageview = getView().findViewById(R.id.picNFC);
        mNfcText = getView().findViewById(R.id.tap_text);
        mProgressBar = getView().findViewById(R.id.scan_progress);
        // The progress bar stays hidden until processNFC shows it for a scan.
        showProgressBar(View.INVISIBLE);
        // Guests get the card image and tap prompt; signed-in users get the tag image and tag
        // prompt.
        if (visibility) {
            imageview.setImageResource(R.drawable.card_nfc);
            mNfcText.setText(getString(R.string.tap_here_cat));
        }
        else {
            imageview.setImageResource(R.drawable.tag_cat_nfc);
            mNfcText.setText(getString(R.string.tap_here_tag));
        }
        setRetainInstance(true);
    }

    /**
     * Called by the host with the NFC intent. The vibration preference defaults to on when it has
     * never been set.
     */
    public void processNFC(Intent intent) {
        if(scanVibrator!=null &&
                mSharedPreferences.getBoolean(getString(R.string.pref_nfc_vibration), true)) {
            scanVibrator.vibrate(VIBRATION_MS);
        }
        showProgressBar(View.VISIBLE);
        // ACTION_NDEF_DISCOVERED is the only action that leads to parsing. TECH and TAG
        // discoveries get a bad-format toast, and any other action is ignored.
        String action = intent.getAction();
        // Only NDEF tags are processed, other tags are reported as bad format
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            tagNFC = nfcHelper.getTagFromIntent(intent);
            if (tagNFC != null) {
                // A fresh bundle per scan keeps flags from an earlier tag out of this result.
                extrasBundle = new Bundle();
                mTagCounter=nfcHelper.getNfcCounter(tagNFC);
                byte[] UUID = nfcHelper.getTagUUID(tagNFC);

                // Without a UID the scan stops here and no background task is started.
                if (UUID == null) {
                    Utils.showToast(getActivity(),
                            getString(R.string.read_uncomplete));
                    return;
                }
                // Base64.DEFAULT appends a line break, so stored tag_uid values must be encoded
                // with the same flags for the equality match below to hit.
                String uid = Base64.encodeToString(UUID, Base64.DEFAULT);


                // First, check if we have the certificate UUID registered in our BDD
                String[] projection = {
                        "tag_uid"};

                String[] selectionArgs = {uid};
                try {
                    // A null cursor makes getCount throw a NullPointerException. That is caught,
                    // which leaves UUID_MATCHES unset in the bundle.
                    Cursor cursor = getActivity().getContentResolver().query(CalibrationProvider.CONTENT_URI_DATA,
                            projection,
                            "tag_uid=?",
                            selectionArgs,
                            null);
                    // Only the first matching row is read. Any count above zero reports a match.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        mUid=cursor.getString(0);
                        extrasBundle.putBoolean("UUID_MATCHES", true);
                        cursor.close();
                    }
                    else {
                        extrasBundle.putBoolean("UUID_MATCHES", false);
                        cursor.close();
                    }
                } catch(SQLException | NullPointerException e){
                    Crashlytics.logException(e);
                }
                // A new task per scan, since an AsyncTask instance can only be executed once.
                NdefReaderTask task = new NdefReaderTask();
                task.execute(tagNFC);

            } else {
                Utils.showToast(getActivity(),
                        getString(R.string.read_uncomplete));

            }
        } else if ((NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
                || (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))) {
            Utils.showToast(getActivity(),
                    getString(R.string.bad_format_tag));
            }
    }

    // App Class to read the NFC tag data and, in case we find a CAT type handle it, verify
    // the signature and the certificate chain (if it is provided)
    private class NdefReaderTask extends AsyncTask<Tag, Void, TagData> {


        @Override
        protected TagData doInBackground(Tag... params) {
            // Returning null makes onPostExecute show the read-incomplete toast.
            if (params == null) {
                return null;
            }
            Tag tag = params[0];
            String uid;
            // The UID is read again here. A null UID returns null and the scan ends with the
            // failure toast.
            byte[] UUID = nfcHelper.getTagUUID(tag);
            if (UUID != null) {
                uid = Base64.encodeToString(UUID, Base64.DEFAULT);

                // Read the registers
                NdefMessage ndefMessage = nfcHelper.getNdefMessageFromTag(tag);
                NdefRecord[] records = nfcHelper.getNdefRecords(ndefMessage);
                TagData tagData = null;

                // Detect a cat tag by type android of calsator.com
                // when the AAR is present it appears with 3 registers, when it is not present
                // with 2 registers.
                if (records.length == 2) {
                    NdefRecord catRecord = records[0];
                    String catRecordName = new String(catRecord.getType());
                    if ((EXTERNAL_ENAC_TYPE.equals(catRecordName)) || (EXTERNAL_CAT_TYPE.equals(catRecordName)) ||
                            (EXTERNAL_DEMO_TYPE.equals(catRecordName))) {
                        try {
                            changeText(getString(R.string.cat_tag_found_and_reading));
                            showProgressBar(View.VISIBLE);
                            tagData = readCatContent(catRecord);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("TAG_ERROR", "Unsupported Encoding", e);
                            Crashlytics.logException(e);
                        }
                    }
                    // NO AAR !
                    NdefRecord dataRecord = records[1];
                    String dataRecordName = new String(dataRecord.getType());
                    extrasBundle.putBoolean("SIGNED", false);
                }

                else if ((records.length == 3)&&((new String(records[0].getType()).equals("text/x-vCard") ||
                        (new String(records[0].getType()).equals(EXTERNAL_ANDROID_TYPE))))) {
                    // A Tag CAT
                    NdefRecord aarRecord = records[0];
                    NdefRecord catRecord = records[1];
                    NdefRecord dataRecord = records[2];
                    String catRecordName = new String(catRecord.getType());
                    // Any type other than ENAC, including the demo and tag types, is recorded as
                    // CAT_CERTIFICATE. This happens before the type is checked against the
                    // accepted list.
                    if (EXTERNAL_ENAC_TYPE.equals(catRecordName)) {
                        extrasBundle.putInt("TYPE_CERTIFICATE", ENAC_CERTIFICATE);
                    }
                    else {
                        extrasBundle.putInt("TYPE_CERTIFICATE", CAT_CERTIFICATE);
                    }
                    // An unrecognised data type skips both parsing and signature checking and
                    // shows the invalid-tag toast. tagData then stays null.
                    if ((EXTERNAL_ENAC_TYPE.equals(catRecordName)) || (EXTERNAL_CAT_TYPE.equals(catRecordName)) ||
                            (EXTERNAL_DEMO_TYPE.equals(catRecordName))) {

                        // 2nd record is the content in CSV format.

                        try {
                            changeText(getString(R.string.cat_tag_found_and_reading));
                            showProgressBar(View.VISIBLE);
                            tagData = readCatContent(catRecord);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("TAG_ERROR", "Unsupported Encoding", e);
                            Crashlytics.logException(e);
                        }
                        // 3rd record is the ECDSA signature

                        if (SIGNATURE_RTD.equals(new String(dataRecord.getType()))) {
                            // Concat the records except the signature one so you can perform a signature check.
                            // concat struct: | AAR record | CAT record |
                            // record:  | flags and TNF 1 byte | Type Length 1 byte | Payload Length 1 or 4 bytes | Type | Payload |

                            byte[] catCSVData = catRecord.getPayload(); // NdefMessage raw CSV data
                            byte[] aarData = aarRecord.getPayload(); // Android application record data

                            byte[] aarDataArray;
                            byte[] csvDataArray;

                            int totalLength;

                            // Long form: SR is left clear and the length is written big-endian in
                            // four bytes. For example, 300 becomes 00 00 01 2C.
                            if (aarData.length > MAX_PAYLOAD) {

                                int payloadLength = aarData.length;
                                byte[] lengthPayload = new byte[4];
                                // Calculate Length in bytes
                                lengthPayload[3] = (byte) (payloadLength & 0xff);
                                lengthPayload[2] = (byte) ((payloadLength >> 8) & 0xff);
                                lengthPayload[1] = (byte) ((payloadLength >> 16) & 0xff);
                                lengthPayload[0] = (byte) ((payloadLength >> 24) & 0xff);
                                byte octet = (byte)(aarRecord.getTnf() | MB); //(0x80 first bit high, MB, MessageBegin)
                                aarDataArray = new byte[]{octet, (byte) new String(aarRecord.getType()).length(), lengthPayload[0],
                                        lengthPayload[1], lengthPayload[2],
                                        lengthPayload[3]};
                            } else {
                                // AAR Record
                                byte octet = (byte)(aarRecord.getTnf() | SR | MB); //(0x90 short record)
                                aarDataArray = new byte[]{octet, (byte) new String(aarRecord.getType()).length(), (byte) aarData.length};
                            }

                            if (catCSVData.length > MAX_PAYLOAD) {
                                int payloadLength = catCSVData.length;
                                byte[] lengthPayload = new byte[4];
                                // Calculate Length in bytes
                                lengthPayload[3] = (byte) (payloadLength & 0xff);
                                lengthPayload[2] = (byte) ((payloadLength >> 8) & 0xff);
                                lengthPayload[1] = (byte) ((payloadLength >> 16) & 0xff);
                                lengthPayload[0] = (byte) ((payloadLength >> 24) & 0xff);
                                // In long form the data record header byte is just the TNF (0x04),
                                // with neither MB nor SR set.
                                byte octet = (byte) NdefRecord.TNF_EXTERNAL_TYPE; //(0x04 external type, 4-byte length)
                                csvDataArray = new byte[]{octet, (byte) new String(catRecord.getType()).length(), lengthPayload[0],
                                        lengthPayload[1], lengthPayload[2],
                                        lengthPayload[3]};
                            } else {
                                // CAT CSV Record
                                byte octet = (byte)(SR | NdefRecord.TNF_EXTERNAL_TYPE); //(0x14 short record, external type)
                                csvDataArray = new byte[]{octet, (byte) new String(catRecord.getType()).length(), (byte) catCSVData.length};
                                }
                            // The total is the two headers plus both types plus both payloads.
                            // With a 3-byte AAR header, a 15-byte type and a 20-byte payload, the
                            // first record alone adds 38 bytes.
                            totalLength = aarDataArray.length + aarRecord.getType().length + aarData.length +
                                    csvDataArray.length + catRecord.getType().length + catCSVData.length;

                            // Create a byte array that is the concatenation of all records but the last one (signature), to
                            // verify it
                            byte[] dataSignedRaw = new byte[totalLength];
                            System.arraycopy(aarDataArray, 0, dataSignedRaw, 0, aarDataArray.length);
                            System.arraycopy(aarRecord.getType(), 0, dataSignedRaw, aarDataArray.length,
                                    aarRecord.getType().length);
                            System.arraycopy(aarData, 0, dataSignedRaw, aarDataArray.length + aarRecord.getType().length,
                                    aarData.length);
                            System.arraycopy(csvDataArray, 0, dataSignedRaw, aarDataArray.length + aarRecord.getType().length +
                                    aarData.length, csvDataArray.length);
                            System.arraycopy(catRecord.getType(), 0, dataSignedRaw, aarDataArray.length + aarRecord.getType().length +
                                    aarData.length + csvDataArray.length, catRecord.getType().length);
                            System.arraycopy(catCSVData, 0, dataSignedRaw, aarDataArray.length + aarRecord.getType().length +
                                            aarData.length + csvDataArray.length + catRecord.getType().length, catCSVData.length);

                            // SIGNED only means a signature record was present. Whether it
                            // verified is carried separately under SIGNATURE.
                            extrasBundle.putBoolean("SIGNED", true);
                            changeText(getString(R.string.tag_reader_verifying));
                            // Verify Signature

                            extrasBundle.putBoolean("SIGNATURE",processSignatureData(dataRecord, dataSignedRaw));
                            changeText(getString(R.string.tag_reader_verifying_chain));
                            // verify certificate chain
                            extrasBundle.putBoolean("CERTIFICATE_CHAIN", verifyCertificateChain());
                            showProgressBar(View.GONE);
                            } else {
                                // NO signature data present in TAG
                                Utils.showToast(getActivity(),
                                        getString(R.string.data_tag_no_signature));
                            }
                    } else {
                        Utils.showToast(getActivity(),
                                getString(R.string.data_tag_cat_invalid));
                        }

                } else {

                        Utils.showToast(getActivity(),
                                getString(R.string.bad_format_tag));
                }
                // This can be non-null while SIGNATURE is false. The listener must read the flags
                // to tell signed and verified data apart.
                return tagData;
            }
            else {
                return null;
            }
        }

        private TagData readCatContent(NdefRecord ndefRecord) throws UnsupportedEncodingException {
            // In case we have the payload of the NDEF it is necessary to know how many registers we have.
            // I think it is better to detect the proper version by reading the first row where the version should be.
            TagData data = null;
            byte[] payload = ndefRecord.getPayload();
            // String.split drops trailing empty strings, so a V1 payload whose last field is empty
            // yields only 11 entries and is rejected below.
            String[] registers = (new String(payload)).split("\n");
            // Now, the way we detect the version of data is by read the first register in the content and
            // decide what parser should be executed.
            String version = registers[0];
            switch (version) {
                case V1:
                    // V1 needs exactly 12 lines, the version plus 11 fields. Any other count
                    // returns null, so onPostExecute reports a failed read.
                    if (registers.length != REGISTERS_V1) {
                        break;
                    }

                    // VERSION V1: Parse the NDEF NFC tag CSV
                    //             First row is the version number, the rest are the data
                    data = new TagData();
                    // Calibration number text certificate
                    data.setCertificateNumber(registers[1]);

                    // Instrument type
                    data.setItem(registers[2]);

                    // Manufacturer instrument
                    data.setManufacturer(registers[3]);

                    // Model instrument
                    data.setModel(registers[4]);

                    // Serial number instrument
                    data.setIdentification(registers[5]);

                    // Client
                    data.setApplicant(registers[6]);

                    // Calibration date
                    data.setCalibrationDate(registers[7]);

                    // Issue date
                    data.setIssueDate(registers[8]);

                    // Internal code
                    data.setInternalCode(registers[9]);

                    // Internal issue code
                    data.setInternalIssue(registers[10]);

                    // File pdf calibration certificate
                    data.setFilePdf(registers[11]);

                    // Report the scanned certificate to analytics.
                    Bundle bundle = new Bundle();
                    bundle.putString("tag_uid", mUid);
                    bundle.putString("num_certificado", data.getCertificateNumber());
                    bundle.putString("asunto_interno", data.getInternalIssue());
                    bundle.putString("codigo_interno", data.getInternalCode());
                    bundle.putString("solicitante", data.getApplicant());
                    bundle.putInt("num_scans", mTagCounter);
                    mFirebaseAnalytics.logEvent("tag_Scan", bundle);

                    break;

                default:
                    break;
            }

                return data;
        }

            /*
            * Read data and check if valid and return the result
             */
        private boolean processSignatureData ( NdefRecord dataRecord, byte[] dataSigned){


            // Signature record payload:
            // | 3 header bytes | Signature Length 2 bytes | Signature bytes | Certificate flags 1 byte | Certificate Length 2 bytes | Certificate |

            byte[] payload = dataRecord.getPayload();
            // Five bytes cover the three leading header bytes and the two-byte signature length
            // that are read before any bounds check.
            if (payload == null || payload.length < 5) {
                return false;
            }
            byte[] signature;
            int offset = 0;
            int signLen;
            int certLen;
            byte[] certificateRaw;
            // The first three bytes only advance the offset; their values do not affect the
            // result.
            byte Sig_TNF = payload[offset];
            offset += 1;
            int Sig_IL_Indicate_SR = (payload[offset] & 0x80)>>4;
            byte Sig_Type_Len = payload[offset];
            offset += 1;
            byte Sig_Payload_Length = payload[offset];
            offset += 1;
            // Big-endian 16-bit length. For example, bytes 0x00 0x40 give 64.
            signLen = ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
            offset += 2;
            // The signature must be followed by the certificate flags and the certificate length
            if (signLen > payload.length - offset - 3) {
                return false;
            }
            // Signature
            signature = new byte[signLen];
            System.arraycopy(payload, offset, signature, 0, signLen);
            offset += signLen;

            // Certificate attached to the signature
            byte lastCertificate = (byte)(payload[offset] & 0xFF);
            byte isLastCertBitSet = (byte)(lastCertificate & 0xFF);
            byte hasMoreCertificates = (byte)(isLastCertBitSet & 0x80);
            offset += 1;
            certLen = ((payload[offset] & 0xFF) << 8) | (payload[offset+1] & 0xFF);
            offset += 2;
            // Rejects a certificate length that runs past the end of the payload.
            if (certLen > payload.length - offset) {
                return false;
            }
            certificateRaw = new byte[certLen];
            System.arraycopy(payload, offset, certificateRaw, 0, certLen);
            String base64Cert = new String(certificateRaw);


            PublicKey publickey = null;
            X509Certificate certificate = null;
            ASN1Sequence seq = null;
            try {

                // The verifying key comes from the embedded SIGNATURE_CERTIFICATE_CAT constant.
                // Base64.DEFAULT decoding skips the line feeds inside that string.
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.decode(SIGNATURE_CERTIFICATE_CAT.getBytes(), Base64.DEFAULT)));
                // The certificate is re-parsed as a raw ASN.1 sequence so that name attributes can
                // be reached by position.
                seq = (ASN1Sequence) ASN1Sequence.fromByteArray(certificate.getEncoded());


            } catch (CertificateException | IOException e) {
                Crashlytics.logException(e);
            }
            // If parsing failed, publickey stays null. initVerify then throws inside
            // verifySignature, which returns false.
            if (certificate!=null) {
                publickey = certificate.getPublicKey();
            }
            if (seq != null) {

            // The first element of the certificate sequence is the TBSCertificate. Positions 2 and
            // 4 are read as the issuer and subject Names, which matches TBSCertificate field order
            // when the optional explicit version is absent. In each Name, RDN 5 is taken, then its
            // first attribute and that attribute's value.
            DLSequence principal = (DLSequence) seq.getObjects().nextElement();
            DERUTF8String issuer = (DERUTF8String)((DLSequence)((DLSet)((DLSequence)
                    principal.getObjectAt(2)).getObjectAt(5)).getObjectAt(0)).getObjectAt(1);

            // Get Issuer
            mIssuer = issuer.getString();


            DERUTF8String signer = (DERUTF8String)((DLSequence)((DLSet)((DLSequence)
                    principal.getObjectAt(4)).getObjectAt(5)).getObjectAt(0)).getObjectAt(1);
            // Get Signer
            mSigner = signer.getString();
            }
            boolean result = false;
            try {
                result = verifySignature(dataSigned, "ECDSA", "SHA256", signature, publickey);
            } catch (IOException e) {
                Crashlytics.logException(e);
            }

            return result;
        }


        /**
         * Builds the JCA algorithm name, for example "SHA256withECDSA", and verifies the data with
         * a fresh provider instance. Any exception, such as a null or unsuitable key, yields
         * false.
         */
        private boolean verifySignature(byte[] data, String algorithm, String hashAlgoritm,
                               byte[] signature, PublicKey publicKey) throws IOException {
            boolean result;
            try {

                // Signature initialization
                Signature sig = Signature.getInstance(hashAlgoritm + "with" + algorithm,
                        new BouncyCastleProvider());
                sig.initVerify(publicKey);
                sig.update(data);

                // Non-ECDSA signatures are passed to verify unchanged. ECDSA signatures from the
                // tag are raw r followed by s and must be DER-encoded first.
                if (!algorithm.equals("ECDSA")) {
                    result = sig.verify(signature);
                } else {

                    // ECDSA
                    // The raw r|s signature is converted to the DER format
                    int l2 = signature.length / 2;
                    // A half whose top bit is set gets a leading zero byte so that ASN1Integer
                    // reads it as positive. For example, r starting with 0x9A becomes a 33-byte
                    // array beginning 0x00 0x9A.
                    boolean r32 = ((signature[0] & 0x80) == 0x80);
                    boolean s32 = ((signature[l2] & 0x80) == 0x80);
                    byte[] r = new byte[l2 + (r32 ? 1 : 0)];
                    r[0] = 0;
                    byte[] s = new byte[l2 + (s32 ? 1 : 0)];
                    s[0] = 0;
                    System.arraycopy(signature, 0, r, r32 ? 1 : 0, l2);
                    ASN1Integer R = new ASN1Integer(r);
                    System.arraycopy(signature, l2, s, s32 ? 1 : 0, l2);
                    ASN1Integer S = new ASN1Integer(s);
                    ASN1EncodableVector v2 = new ASN1EncodableVector();
                    v2.add(R);
                    v2.add(S);
                    // The DER SEQUENCE of the two INTEGERs is the form the JCA ECDSA verifier
                    // accepts.
                    ASN1Sequence sequence = new DERSequence(v2);
                    result = sig.verify(sequence.getEncoded());
                }
            } catch (Exception e1) {
                Crashlytics.logException(e1);
                result = false;
            }

            return result;

        }


        /**
         * Checks the embedded signature-authority certificate against the embedded root. The list
         * order is signer first, then root.
         */
        private boolean verifyCertificateChain () {


            // Verification of the signature certificate against the CAT root CA
            M2MChainVerifier m2mChainVerifier = new M2MChainVerifier();
            List<byte[]> chainList = new ArrayList<>();

            boolean result = false;
            // First the Tag CAT SignatureAuthority certificate

            chainList.add(Base64.decode(SIGNATURE_CERTIFICATE_CAT, Base64.DEFAULT));

            // Then the CAT_CA root (self signed)
            chainList.add(Base64.decode(ROOT_CERTIFICATE_CAT, Base64.DEFAULT));


            StringBuilder validityPeriod = new StringBuilder();
            // Any exception from the verifier is logged and reported as false.
            try {
                result = m2mChainVerifier.chainedVerify(chainList,validityPeriod);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return result;
        }


        /**
         * Runs on the UI thread. Success plays the scan sound (the preference defaults to on) and
         * passes the bundle, including signer, issuer and parsed data, to the host.
         */
        @Override
        protected void onPostExecute ( final TagData tagData){
            // We have processed the tag, if tagData is not null we have the data readed, otherwise fail
            if (tagData != null) {
                if (mSharedPreferences.getBoolean(getString(R.string.pref_nfc_sound), true)) {
                    scanSound.start();
                }
                // mSigner and mIssuer are assigned only in processSignatureData. For a tag without
                // a signature record they hold null or the values from an earlier signed scan.
                extrasBundle.putString("SIGNER", mSigner);
                extrasBundle.putString("ISSUER", mIssuer);
                extrasBundle.putParcelable("TAG_DATA", tagData);
                mCallback.onTagReaded(extrasBundle);
            } else {
                // On failure the progress bar is hidden here. On success it is left to the host or
                // to the signed path, which hides it after verification.
                showProgressBar(View.GONE);
                Utils.showToast(getActivity(),
                        getString(R.string.read_uncomplete));
            }

        }
    }

    /*
    Update UI
     */
    private void changeText(final String text){
        // Posts to the UI thread because it is also called from doInBackground. It needs the
        // fragment to be attached, since getActivity() is dereferenced.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNfcText.setText(text);
            }
        });
    }
    private void showProgressBar(final int show){
        // Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) and applies it on the UI
        // thread, so it is safe to call from the background task.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(show);
            }
        });
    }
}
