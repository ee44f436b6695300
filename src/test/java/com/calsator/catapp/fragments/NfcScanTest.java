/*
 * Drives the NFC scan screen of CATActivity under Robolectric, from opening it to what a tapped
 * tag shows. Each test stores a user id in the default preferences, opens the scan screen from
 * drawer position 1, then feeds a simulated NTAG chip to the activity as a new NFC intent. It then
 * checks the fragment that replaces the scan screen, the toasts, the vibration and the scan sound.
 * Tag contents are built with NFCHelper from one twelve-line CSV record, optionally followed by a
 * record from signatureRecord. openScanScreen sets controller, activity and nfc, and tap and the
 * lookup helpers depend on them, so it must run first; after a recreate, activity has to be read
 * again from controller.
 */
package com.calsator.catapp.fragments;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.R;
import com.calsator.catapp.activities.CATActivity;
import com.calsator.catapp.db.CalibrationDB;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.nfc.NFCHelper;
import com.calsator.catapp.nfc.signature.m2m.M2MCertificateBuilder;
import com.calsator.catapp.nfc.signature.m2m.M2MName;
import com.calsator.catapp.nfc.signature.m2m.M2MTBSCertificate;
import com.calsator.catapp.nfc.signature.ndef.HashType;
import com.calsator.catapp.nfc.signature.ndef.SignatureType;
import com.calsator.catapp.stubs.nfc.FakeNfcTag;
import com.calsator.catapp.stubs.nfc.Ntag21x;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NfcScanTest extends AppTestBase {

    // UID of the tag of sheet A24-0153; the lab's server holds its serial-number pages 0-2 ("BFov+ZLBa4C4SAAA\n")
    private static final byte[] UID = {0x04, 0x5A, 0x2F, (byte) 0x92, (byte) 0xC1, 0x6B, (byte) 0x80};
    /**
     * Twelve newline-separated fields starting with the version tag v1. The tests read the 2nd,
     * 4th, 7th, 9th and 11th fields back from the tag screen, expect the 12th as the PDF file
     * name, and drop the last line to get an incomplete eleven-line record.
     */
    private static final String CSV = "v1\n24-0153-P\nBalanza analítica\nMettler Toledo\nXS205\nB123456789\n"
            + "Metalurgia Norte S.L.\n2024-03-04\n2024-03-11\nR-101-0153\n48213\nA24-0153.pdf";

    private ActivityController<CATActivity> controller;
    private CATActivity activity;
    private NFCHelper nfc;

    @Before
    public void registerScanSound() {
        // ShadowMediaPlayer needs media info for every data source it is given, so this registers
        // the raw scan sound with a 200 ms duration and no preparation delay before any test runs.
        // That lets the fragment's scanSound player start during a scan.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(
                "android.resource://com.calsator.catapp/" + R.raw.scan)), new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void labTagSignedWithAnotherKeyShowsBadSignatureAndOpensTheDownloadedPdf() throws Exception {
        ContentValues keys = new ContentValues();
        keys.put(CalibrationDB.KEYS_COMPANY_CODE_FIELD, "101");
        keys.put(CalibrationDB.KEYS_VELNEO_FIELD, "vln-101-4f8e2a9c");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalibrationProvider.CONTENT_URI_KEYS, keys);
        openScanScreen("cliente@laboratorio.example.com");
        assertEquals(1, runStartedServices());                   // first pull: A24-0153 with its tag UID
        ContentValues downloaded = new ContentValues();
        downloaded.put(CalibrationDB.CERTIFICATE_DOWNLOADED_FIELD, 1);
        // Marks the pulled row whose tag_uid equals the stored encoding of the chip UID as
        // downloaded. The update must touch exactly one row, which shows the first pull stored
        // this tag.
        assertEquals(1, activity.getContentResolver().update(CalibrationProvider.CONTENT_URI_DATA, downloaded,
                "tag_uid=?", new String[]{"BFov+ZLBa4C4SAAA\n"}));
        // Places the certificate PDF under files/certificates with the name in the CSV's last
        // field, so the show-certificate action later has a file to open.
        File pdf = new File(activity.getFilesDir(), "certificates/A24-0153.pdf");
        pdf.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/lab-server/certificates/A24-0153/A24-0153.pdf")) {
            Files.copy(in, pdf.toPath());
        }
        // Before any tap, the lab user's scan screen shows the tag picture and the tag prompt.
        assertScanScreen(R.drawable.tag_cat_nfc, R.string.tap_here_tag);

        NdefRecord aar = nfc.createAAR();
        NdefRecord cat = nfc.createExternalTypeNdefMessage("calsator.com", "tag", CSV.getBytes(UTF_8));
        // The message holds an application record, the calsator.com:tag external record with the
        // CSV, then a signature record over those two.
        Ntag21x chip = Ntag21x.ntag216(UID, new NdefMessage(aar, cat, signatureRecord(aar, cat)));
        // 0x010203 is 1·65536 + 2·256 + 3 = 66051, the num_scans value expected in the first
        // analytics log entry.
        chip.counter = 0x010203;
        tap(chip);

        Fragment tagScreen = waitForTagScreen();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("num_scans=66051"));
        assertEquals("24-0153-P", text(tagScreen, R.id.certificate_number_nfc));
        assertEquals("Metalurgia Norte S.L.", text(tagScreen, R.id.certificate_applicant_nfc));
        assertEquals("48213", text(tagScreen, R.id.certificate_calibration_internal_issue_nfc));
        // The signature comes from a key made inside this test, and the screen reports it with the
        // verified-KO text while still filling in the signer and issuer lines.
        assertEquals(activity.getString(R.string.tag_content_verified_ko), text(tagScreen, R.id.tag_verified));
        assertEquals(activity.getString(R.string.tag_signature_by) + "  CAT SL", text(tagScreen, R.id.tag_signed_by));
        assertEquals(activity.getString(R.string.tag_signature_issued_by) + "  CAT SL Root CA",
                text(tagScreen, R.id.tag_issued_by));
        // Neither feedback preference is switched off here, so a 100 ms vibration and the scan
        // sound are expected.
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(scanFragment(), "scanSound")).isPlaying());
        controller.recreate();                                       // the device turns: still a bad signature
        activity = controller.get();
        // After recreation, the status picture and the text colour must still show the
        // bad-signature state.
        ImageView status = tagScreen.getView().findViewById(R.id.tag_scan_status);
        assertEquals(R.drawable.cat_tag_nfc_bad_signature, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getColor(R.color.TagBadSignatureColor),
                ((TextView) tagScreen.getView().findViewById(R.id.tag_verified)).getCurrentTextColor());

        activity.onBackPressed();                                    // the same scan screen reads a tag without signature
        idle();
        // This time a plain text record takes the signature's place.
        tap(Ntag21x.ntag216(UID, new NdefMessage(aar, cat, nfc.createTextNdefMessage("sin firma").getRecords()[0])));
        // Waits for a new fragment instance, since the first tag screen may still be current right
        // after the intent.
        waitFor("the second tag screen", () -> current() != tagScreen && current() instanceof CalibratedItemNfcTagFragment
                && current().getView() != null);
        assertEquals(activity.getString(R.string.tag_not_signed), text(current(), R.id.tag_verified));
        assertEquals(View.GONE, current().getView().findViewById(R.id.tag_signed_by).getVisibility());

        MenuBuilder menu = new MenuBuilder(activity);                // the action bar asks for the options
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem showPdf = menu.findItem(R.id.action_show_certificate);
        assertTrue(showPdf.isVisible());
        // Selecting the visible action opens a PdfFragment; the wait ends only once the viewer has
        // loaded at least one page of the copied file.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, showPdf);
        waitFor("the PDF", () -> current() instanceof PdfFragment && current().getView() != null
                && ((PDFView) current().getView().findViewById(R.id.pdfView)).getPageCount() > 0);
        assertEquals("A24-0153.pdf", current().getArguments().getString("FILE_NAME"));
    }

    @Test
    public void unsignedDemoCardShowsItsDataWithoutSoundOrVibration() throws Exception {
        // Both feedback preferences are switched off before the activity starts, so the scan must
        // neither vibrate nor play the sound.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_nfc_sound", false).putBoolean("pref_nfc_vibration", false).apply();
        openScanScreen("invitado@demo.example.com");
        // The guest account gets the card picture and its own prompt instead of the tag ones.
        assertScanScreen(R.drawable.card_nfc, R.string.tap_here_cat);

        // A calsator.com:demo record followed by a signature record; for this type the screen
        // still reports not signed, unlike the tag type in the first test.
        NdefRecord demo = nfc.createExternalTypeNdefMessage("calsator.com", "demo", CSV.getBytes(UTF_8));
        tap(Ntag21x.ntag216(UID, new NdefMessage(demo, signatureRecord(demo))));

        Fragment tagScreen = waitForTagScreen();
        assertEquals(activity.getString(R.string.tag_not_signed), text(tagScreen, R.id.tag_verified));
        assertEquals("Mettler Toledo", text(tagScreen, R.id.certificate_manufacturer_nfc));
        assertEquals("2024-03-11", text(tagScreen, R.id.certificate_issue_date_nfc));
        assertFalse(shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(scanFragment(), "scanSound")).isPlaying());
    }

    @Test
    public void foreignOrIncompleteTagsLeaveTheirMessage() throws Exception {
        openScanScreen("cliente@laboratorio.example.com");
        String badFormat = activity.getString(R.string.bad_format_tag);
        String incomplete = activity.getString(R.string.read_uncomplete);

        // A tag holding only a URL gives two toasts in order: bad format, then incomplete read.
        tap(Ntag21x.ntag213(UID, nfc.createUrlNdefMessage("https://www.example.com")));
        waitFor("the bad format message", () -> toasts().contains(incomplete));
        assertEquals(Arrays.asList(badFormat, incomplete), toasts());

        NdefRecord aar = nfc.createAAR();
        NdefRecord cat = nfc.createExternalTypeNdefMessage("calsator.com", "enac",
                CSV.substring(0, CSV.lastIndexOf('\n')).getBytes(UTF_8));   // a v1 record of 11 lines
        tap(Ntag21x.ntag216(UID, new NdefMessage(aar, cat, signatureRecord(aar, cat))));
        // Even with a signature, eleven lines give only the incomplete-read toast, the third toast
        // in all, and the scan screen stays current.
        waitFor("the incomplete read message", () -> toasts().size() == 3);
        assertEquals(incomplete, toasts().get(2));
        assertTrue(current() instanceof NfcScanFragment);
    }

    /**
     * The user id is stored before the activity is built so setup sees it; then drawer item 1
     * opens the scan screen and pending work is run. controller, activity and nfc are replaced on
     * every call.
     */
    private void openScanScreen(String user) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("user_id", user).apply();
        controller = Robolectric.buildActivity(CATActivity.class).setup();
        activity = controller.get();
        nfc = new NFCHelper(activity);
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        idle();
    }

    private void assertScanScreen(int picture, int text) {
        ImageView image = scanFragment().getView().findViewById(R.id.picNFC);
        // Compares the resource the scan picture was created from and the prompt text.
        assertEquals(picture, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(text), text(scanFragment(), R.id.tap_text));
    }

    // Android delivers the tapped tag to the activity on top
    private void tap(Ntag21x chip) {
        // The activity already exists, so the tag arrives through a new intent rather than a new
        // activity.
        controller.newIntent(new FakeNfcTag(chip).ndefDiscoveredIntent());
    }

    // NFC Forum Signature RTD 2.0 record over the records before it, made with a key of this test (not the lab's):
    // | version | signature type | hash type | length | r|s | certificate format+count | length | certificate |
    private static NdefRecord signatureRecord(NdefRecord... signed) throws Exception {
        // A new P-256 key pair on every call, so each signature record in a test is made with a
        // different key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("prime256v1"));
        KeyPair keys = generator.generateKeyPair();
        // The signed bytes come from a message that already ends with an empty Sig record: NDEF
        // header flags mark a message's last record, so the signed records must be encoded as they
        // sit when the signature follows them.
        NdefRecord[] all = Arrays.copyOf(signed, signed.length + 1);
        all[signed.length] = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Sig".getBytes(UTF_8), null, null);
        // PLAIN-ECDSA gives the raw r|s pair, 64 bytes for P-256, instead of a DER sequence.
        Signature signer = Signature.getInstance("SHA256withPLAIN-ECDSA", new BouncyCastleProvider());
        signer.initSign(keys.getPrivate());
        // Only the first getByteArrayLength bytes of the signed records alone are signed; for aar
        // and cat that is their combined encoded size, leaving out the placeholder.
        signer.update(new NdefMessage(all).toByteArray(), 0, new NdefMessage(signed).getByteArrayLength());
        byte[] signature = signer.sign();

        // The certificate is self-signed: subject and issuer are the same name, the serial is 1,
        // it is valid for 86400 seconds (one day) from now, and the same private key signs it.
        M2MName name = new M2MName(new DERSequence(new DERTaggedObject(false, 6, new DERUTF8String("Taller ajeno"))));
        String ecdsaSha256 = "1.2.840.10045.4.3.2";
        M2MCertificateBuilder builder = new M2MCertificateBuilder(name, BigInteger.ONE, new Date(), 86400L, name,
                SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), ecdsaSha256, ecdsaSha256);
        M2MTBSCertificate tbs = builder.getTBSECDSACertificate();
        // The encoded M2M certificate goes into the record as Base64 without line breaks.
        byte[] certificate = Base64.encode(M2MCertificateBuilder.generateStructureWithSig(tbs, M2MCertificateBuilder
                .generateSig(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), tbs)).getEncoded(),
                Base64.NO_WRAP);
        // Eight fixed bytes: version, signature type, hash type, a two-byte signature length, the
        // format and count byte, and a two-byte certificate length. With a 64-byte r|s the buffer
        // holds 72 bytes plus the certificate, and ByteBuffer writes both lengths big-endian.
        ByteBuffer payload = ByteBuffer.allocate(8 + signature.length + certificate.length)
                .put((byte) 0x20).put(SignatureType.ECDSA_P256.getValue()).put(HashType.SHA_256.getValue())
                .putShort((short) signature.length).put(signature)
                .put((byte) 0x11).putShort((short) certificate.length).put(certificate);  // M2M format, 1 cert
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Sig".getBytes(UTF_8), null, payload.array());
    }

    private Fragment waitForTagScreen() {
        // Returns only once a tag detail fragment is current and its view exists.
        waitFor("the tag screen", () -> current() instanceof CalibratedItemNfcTagFragment && current().getView() != null);
        return current();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Fragment scanFragment() {
        // Found by tag rather than by container, and used after a scan to reach its scanSound
        // field while the tag screen is current.
        return activity.getSupportFragmentManager().findFragmentByTag("NfcScanFragment");
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Collects the text of every toast shown in the application, in order, so counts include all
     * toasts since the test began.
     */
    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }
}
