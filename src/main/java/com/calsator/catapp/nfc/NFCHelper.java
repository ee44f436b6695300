package com.calsator.catapp.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Parcelable;
import android.util.Log;

import com.calsator.catapp.nfc.signature.ndef.HashType;
import com.calsator.catapp.nfc.signature.ndef.SignatureType;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

public class NFCHelper {
    public static final int END_NDEF_STRUCT = 0xFE;
    public static final int NDEF_STRUCT = 0x03;

    private static final int NXP_FIXED_HEADER = 0x00;

    private static final int NXP_MANUFACTURER = 0x04;
    private static final int NTAG_PRODUCT = 0x04;
    private static final int FIRST_USER_MEMORY_PAGE_ADDRESS = 0x04;
    private static final int LAST_USER_MEMORY_PAGE_ADDRESS = 0xE1;
    private static final int AUTH0_PAGE_ADDRESS = 0xE3;
    private static final int NTAG216_STORAGE_SIZE = 0x13;
    private static final int NTAG215_STORAGE_SIZE = 0x11;
    private static final int NTAG213_STORAGE_SIZE = 0x0F;

    private static final int FOUR_PAGES_LENGTH = 0x10;

    // NFC Commands
    private static final int READ_CMD = 0x30;
    private static final int WRITE_CMD = 0xA2;
    private static final int READ_CNT_CMD = 0x39;
    private static final int PWD_AUTH_CMD = 0x1B;
    private static final int GET_VERSION_CMD = 0x60;
    private static final int FAST_READ_CMD = 0x3A;
    private static final int READ_NXP_SIG_CMD = 0x3C;

    //NFC ACK/NAK
    private static final int NFC_ACK = 0xA;
    private static final int NFC_NAK_PARITY_CRC_ERR = 0x1;
    private static final int NFC_NAK_INVALID_ARG = 0x0;
    private static final int NFC_NAK_INVALID_AUTH_CNT_OVF = 0x4;
    private static final int NFC_NAK_EEPROM_WR_ERR = 0x5;

    private static final int SIGNATURE_LENGTH = 0x20;
    private static final int ACCESS_PAGE_ADDRESS = 0xE4;
    private static final int PROT_PAGE_ADDRESS = 0xE4;
    private static final int AUTHLIM_PAGE_ADDRESS = 0xE4;
    private static final int PASSWORD_PAGE_ADDRESS = 0xE5;
    private static final int PACK_PAGE_ADDRESS = 0xE6;

    private static final int SERIAL_NUMBER_PAGE0_ADDRESS = 0x00;
    private static final int SERIAL_NUMBER_PAGE1_ADDRESS = 0x01;
    private static final int SERIAL_NUMBER_PAGE2_ADDRESS = 0x02;

    private static final int SECOND_USER_MEMORY_PAGE_ADDRESS = 0x05;


    //Bit masks
    private static final int PROT_MASK = 0x78;
    private static final int CNT_MASK = 0xE8;
    private static final int WRITE_TEXT = 0x1;
    private static final int WRITE_URI = 0x2;
    private static final int WRITE_PASSWORD = 0x3;
    private static final int WRITE_UNPROTECT = 0x4;

    //RTD NDEF Signature
    private static final String RTD_SIGNATURE = "";
    private static final byte SIGNATURE_MASK_MSB = (byte) 0x7F;
    private static final byte SIGNATURE_RTD_VERSION_MAJOR = (byte) 0x02;
    private static final byte SIGNATURE_RTD_VERSION_MINOR = (byte) 0x00;
    private static final byte SIGNATURE_URI_PRESENT = (byte) 0x80;
    private static final byte SIGNATURE_URI_NO_PRESENT = (byte) 0x00;

    private Activity activity;
    private NfcAdapter nfcAdapter;

    public NFCHelper(Activity activity) {
        this.activity = activity;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    public boolean ifNfcCapable() {
        return this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public boolean isNfcEnabledDevice() {
        boolean nfcHardware = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        boolean nfcEnabled = this.nfcAdapter != null && this.nfcAdapter.isEnabled();
        return nfcHardware && nfcEnabled;
    }

    /**
     * Determines whether the intent comes from the NFC subsystem
     *
     * @param intent Intent that you want to check for NFC
     * @return true if its an Intent with NFC information, otherwise false
     */
    public boolean isNfcIntent(Intent intent) {
        return intent.hasExtra(NfcAdapter.EXTRA_TAG);
    }

    public Tag getTagFromIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        return tag;
    }

    public boolean isNTAG216(Tag tag) {
        boolean result = false;
        NfcA nfcA = NfcA.get(tag);
        try {
            if(!nfcA.isConnected()) {
                nfcA.connect();
            }

            if(nfcA.isConnected()) {
                byte [] response= nfcA.transceive(new byte[]{(byte) GET_VERSION_CMD});
                if (response.length == 8 && response[0] == (byte) NXP_FIXED_HEADER && response[1] == (byte) NXP_MANUFACTURER
                        && response [2] == (byte) NTAG_PRODUCT && response [3] == (byte) 0x2
                        && response [4] == (byte) 0x1 && response [5] == (byte) 0x0
                        && response [7] == (byte) 3 && response [6] == (byte) NTAG216_STORAGE_SIZE) {
                    result = true;
                }
                nfcA.close();
            }
        }catch(IllegalStateException | IOException e){
            Log.d("NFC HELPER", e.toString());
            closeConnectionNfcA(nfcA);
        }
        return result;
    }

    public byte [] getTagUUID(Tag tag) {
        byte [] data = null;
        NfcA nfcA = NfcA.get(tag);
        try {
            if(!nfcA.isConnected()) {
                nfcA.connect();
            }

            if(nfcA.isConnected()) {
                data = nfcA.transceive(new byte[]{(byte) FAST_READ_CMD, (byte) SERIAL_NUMBER_PAGE0_ADDRESS,
                        (byte) SERIAL_NUMBER_PAGE2_ADDRESS});
                nfcA.close();
            }
        } catch (IllegalStateException | IOException e) {
            Log.d("NFC HELPER", e.toString());
            closeConnectionNfcA(nfcA);
        }
        return data;
    }

    /**
     * Enables the NFC counter by rewriting the access configuration page of the tag.
     *
     * @param tag tag to configure
     * @return true if the tag accepted the new access configuration, otherwise false
     */
    public boolean setNfcCounter(Tag tag) {
        boolean enabled = false;
        NfcA nfcA = NfcA.get(tag);
        if(connectNfcA(nfcA)) {
            try {
                byte [] data = nfcA.transceive(new byte[]{(byte) READ_CMD, (byte) ACCESS_PAGE_ADDRESS});

                if (data.length < FOUR_PAGES_LENGTH){
                    // a short response only carries the ACK/NAK status
                    byte status = data[0];
                }else {
                    int access = data[0] & CNT_MASK;
                    int newData = 0x10 | access | 0x07;
                    byte ack = nfcA.transceive(new byte[]{(byte) WRITE_CMD, (byte) ACCESS_PAGE_ADDRESS,(byte) newData, data[1] ,data[2], data[3]})[0];
                    enabled = ack == NFC_ACK;
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeConnectionNfcA(nfcA);
                Log.wtf("ENABLE CNT", "Error enabling CNT");
                return false;
            }
        }
        closeConnectionNfcA(nfcA);
        return enabled;
    }

    public int getNfcCounter (Tag tag){
        NfcA nfcA = NfcA.get(tag);
        int counter = 0;
        if(connectNfcA(nfcA)) {
            try {
                byte [] data = nfcA.transceive(new byte[]{(byte) READ_CNT_CMD, (byte) 0x02});

                if (data.length != 3){
                    if (data[0]==NFC_NAK_PARITY_CRC_ERR || data[0]==NFC_NAK_INVALID_ARG || data[0]==NFC_NAK_INVALID_AUTH_CNT_OVF || data[0]==NFC_NAK_EEPROM_WR_ERR){
                        closeConnectionNfcA(nfcA);
                        return -1;
                    }
                }else {
                    // 24-bit counter, least significant byte first
                    counter = (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeConnectionNfcA(nfcA);
                Log.wtf("READ COUNER", "Error reading counter");
                return -1;
            }
        }
        closeConnectionNfcA(nfcA);
        return counter;
    }

    public byte [] readNXPSignatureTag(Tag tag) {
        NfcA nfcA = NfcA.get(tag);
        byte [] data = null;
        try {
            if(connectNfcA(nfcA)) {
                data = nfcA.transceive(new byte[] {(byte) READ_NXP_SIG_CMD, (byte) 0x00});
            }

            if (data != null && data.length != SIGNATURE_LENGTH){
                if(data[0] != NFC_ACK){
                    data = null;
                }
            }
        } catch (IllegalStateException | IOException e) {
            Log.d("NXP Signature", e.toString());
            Crashlytics.logException(e);
        }
        closeConnectionNfcA(nfcA);
        return data;
    }

    private void fastReadTag(Tag tag, byte startAddress, byte endAddress){
        NfcA nfcA = NfcA.get(tag);
        try {
            if (!nfcA.isConnected()) {
                nfcA.connect();
            }

            if (nfcA.isConnected()) {
                nfcA.transceive(new byte[]{(byte) FAST_READ_CMD, startAddress, endAddress});
                nfcA.close();
            }
        }catch (IllegalStateException | IOException e) {
            Log.d("CONNECT NFC", e.toString());
            Crashlytics.logException(e);
            closeConnectionNfcA(nfcA);
        }
    }

    public NdefMessage getNdefMessageFromIntent(Intent intent) {
        // Parse the intent
        NdefMessage msg = null;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        //Only the first message is used
        if (rawMsgs != null && rawMsgs.length > 0) {
            msg = (NdefMessage) rawMsgs[0];
        }
        return msg;
    }

    public NdefMessage getNdefMessageFromTag(Tag tag) {
        NdefMessage ndefMessageFromTag = null;

        Ndef ndef = Ndef.get(tag);

        if(ndef != null) {
            ndefMessageFromTag = ndef.getCachedNdefMessage();
        }

        return ndefMessageFromTag;
    }


    /**
     * Enables foreground dispatch. In order to make Androids NFC system respect
     * the intents from the our app, it has to be at the foreground. To do so,
     * add calls to this method in the onResume method of the Activity
     * responsible for scanning the tag.
     * Note This will only do the magic, if also tags are scanned in onNewIntent
     * and potentially in onCreate or onResume
     */
    public void enableForegroundDispatch () {
        Intent intent = new Intent( this.activity, this.activity.getClass())
                .addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity( this.activity, 0, intent, 0);
        IntentFilter[] intentFilter = new IntentFilter[0];
        String[][] techLists = new String[0][];

        nfcAdapter.enableForegroundDispatch(this.activity, pendingIntent, intentFilter, techLists);
    }

    /**
     * Disables foreground dispatch. Add calls to this method in the onPause
     * method of the Activity responsible for scanning the tag.
     */
    public void disableForegroundDispatch () {
        nfcAdapter.disableForegroundDispatch(this.activity);
    }

    /**
     * Writes an {@link NdefMessage} to a NFC tag.
     *
     * @param intent   The intent where the tag came from
     * @param message Message needing to be saved into a Tag
     * @return 'true' if tag was written correctly, otherwise 'false'
     */
    public boolean writeNdefMessage(Intent intent, NdefMessage message) {
        Tag tag = getTagFromIntent(intent);

        return this.writeNdefMessage(tag, message);
    }

    public boolean writeNdefMessage(Tag tag, NdefMessage message) {
        boolean isSuccess = false;

        if (tag != null) {
            try {
                Ndef ndef = Ndef.get(tag);
                if (ndef == null) {
                    //If tag not formatted, needs to be formatted.
                    isSuccess = formatTag(tag, message);
                } else {

                    ndef.connect();
                    try {
                        if (ndef.isWritable()) {
                            ndef.writeNdefMessage(message);
                            isSuccess = true;
                        }
                    } finally {
                        ndef.close();
                    }
                }
            }catch (IllegalStateException | NullPointerException | IOException | FormatException e) {
                Crashlytics.logException(e);
            }
        }
        return isSuccess;
    }

    private boolean formatTag(Tag tag, NdefMessage message) {
        boolean isFormatted = false;
        try {
            NdefFormatable format = NdefFormatable.get(tag);

            if(format != null) {
                format.connect();
                try {
                    format.format(message);
                } finally {
                    format.close();
                }
                isFormatted = true;
            }
        }catch (IllegalStateException |NullPointerException|IOException|FormatException e){
            Log.e("writeNdefMessage", e.getMessage());
            Crashlytics.logException(e);
        }

        return isFormatted;
    }

    /**
     * Creates a new NDEF Message using an URL as a payload.
     * @param uri
     * @return NdefRecord message containing a the payload
     */
    private NdefRecord createUriRecord (String uri) {
        NdefRecord uriRecord = null;
        try {

            byte[] uriField = uri.getBytes("UTF-8");
            byte[] payload = new byte[uriField.length + 1]; //add 1 for the URI Prefix
            payload[0] = 0x00; //no URI prefix abbreviation
            System.arraycopy(uriField, 0, payload, 1, uriField.length); //appends URI to payload
            uriRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);

        } catch (UnsupportedEncodingException e) {
            Log.e("createUriRecord", e.getMessage());
            Crashlytics.logException(e);
        }
        return uriRecord;
    }


    /**
     * Creates a new NDEF Message using a text as a payload.
     * @param text
     * @return NdefRecord message containing a the payload
     */
    private NdefRecord createTextRecord(String text) {
        try {
            byte[] langBytes = Locale.getDefault().getLanguage().getBytes("UTF-8");

            byte[] textBytes = text.getBytes("UTF-8");
            int langLength = langBytes.length;
            int textLength = textBytes.length;
            ByteArrayOutputStream payload = new ByteArrayOutputStream(1 + langLength + textLength);

            // set status byte (see NDEF spec for actual bits)
            payload.write((byte) (langLength & 0x1F));

            // write language code
            payload.write(langBytes, 0, langLength);

            // write the text
            payload.write(textBytes, 0, textLength);

            return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload.toByteArray());
        } catch (UnsupportedEncodingException e) {
            Log.e("createTextRecord", e.getMessage());
            Crashlytics.logException(e);
        }
        return null;
    }


    public NdefMessage createUrlNdefMessage(String url){
        NdefRecord urlNdefRecord = createUriRecord(url);
        return new NdefMessage(new NdefRecord[] { urlNdefRecord });
    }

    public NdefMessage createTextNdefMessage(String text){
        NdefRecord textNdefRecord = createTextRecord(text);
        return new NdefMessage(new NdefRecord[] { textNdefRecord });
    }

    /**
     * @param inNdefMessage NdefMessage created already.
     * @return return first NdefRecord of a Message
     */
    public NdefRecord getFirstNdefRecord (NdefMessage inNdefMessage) {
        NdefRecord firstNdefRecord = null;
        NdefRecord[] ndefRecords = inNdefMessage.getRecords();
        if (null != ndefRecords && ndefRecords.length > 0) {
            firstNdefRecord = ndefRecords[0];
        }

        return firstNdefRecord;
    }

    public NdefRecord[] getNdefRecords (NdefMessage inNdefMessage) {
        return inNdefMessage.getRecords();
    }

    /**
     * Check if the NDEF record contains expected TNF and RTD values.
     * @param record NdefRecord For which to check the TNF and RTD
     * @param tnf to compare with NdefRecord.getTnf()
     * @param rdt to compare with NdefRecord.getType()
     * @return true if via NdefRecord.getTnf() and NdefRecord.getType() the NdefRecord match tnf and rdt, otherwise false
     */
    public boolean isNdefRecordOfTnfAndRdt (NdefRecord record, short tnf, byte[] rdt) {
        return (record.getTnf() == tnf && Arrays.equals(record.getType(), rdt));
    }

    /**
     * convert NdefRecord into String
     * @param record NdefRecord that you want obtain the payload from
     * @return String of paylod in NdefRecord
     */
    public String getTextFromNdefRecord(NdefRecord record)
    {
        String tagContent = null;
        try {
            byte[] payload = record.getPayload();
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageSize = payload[0] & 0077;
            tagContent = new String(payload, languageSize + 1,
                    payload.length - languageSize - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
            Log.e("getTextFromNdefRecord", e.getMessage(), e);
            Crashlytics.logException(e);
        }
        return tagContent;
    }

    /**
     * Create a custom NDEF External type record.
     * @param domainName custom domain.
     * @param type custom type.
     * @param data custom data to add in the record
     * @return new custom made NDEF External Type record
     */
    public NdefRecord createExternalTypeNdefMessage(String domainName, String type, byte[] data) {
        return NdefRecord.createExternal(domainName, type, data);
    }

    /**
     * Create AppRecord (AAR (Android Application Record) to assure an app launches when a Tag is read that includes AAR.
     * @return AAR record containing your app package
     */
    public NdefRecord createAAR() {
        return NdefRecord.createApplicationRecord(activity.getPackageName());
    }

    /**
     * Builds an NDEF Signature RTD record holding the given signature.
     * @param signature signature to place in the record payload.
     * @return always null; the built record is not returned.
     */
    public NdefRecord createSignatureRecord (String signature) {
        byte [] recordType = {(byte) (SignatureType.ECDSA_P256.getValue() & SIGNATURE_MASK_MSB),
                HashType.SHA_256.getValue()};
        byte [] payloadSignature = {SignatureType.ECDSA_P256.getValue(), SIGNATURE_RTD_VERSION_MAJOR,
                SIGNATURE_RTD_VERSION_MINOR, (byte) signature.length()};

        byte [] totalPayload = new byte[payloadSignature.length + signature.length()];
        System.arraycopy(payloadSignature, 0, totalPayload, 0, payloadSignature.length);
        System.arraycopy(signature.getBytes(), 0, totalPayload, payloadSignature.length, signature.length());

        new NdefRecord(NdefRecord.TNF_WELL_KNOWN, RTD_SIGNATURE.getBytes(),
                new byte[0], totalPayload);

        return null;
    }

    /**
     * Make the tag readonly. Once that readonly tag is activated, it won't allow any other changes
     * @param intent
     */
    public void makeTagReadonly(Intent intent) {
        Tag tag = this.getTagFromIntent(intent);

        if(tag != null) {
            try {
                Ndef ndef = Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();

                    if (ndef.canMakeReadOnly()) {
                        ndef.makeReadOnly();
                    }
                    ndef.close();
                }
            }catch (IllegalStateException |NullPointerException|IOException e){
                Log.e("writeNdefMessage", e.getMessage());
                Crashlytics.logException(e);
            }
        }
    }

    /*
    NTAG21x NFC related methods
     */
    private boolean connectNfcA(NfcA nfcA) {
        if(!nfcA.isConnected()) {
            try {
                nfcA.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (nfcA.isConnected());

    }

    private boolean closeConnectionNfcA(NfcA nfcA) {
        try {
            if(nfcA.isConnected()) {
                nfcA.close();
            }
        } catch (IllegalStateException | IOException e) {
            Log.d("CLOSE NFC", e.toString());
        }

        return nfcA.isConnected();
    }

}
