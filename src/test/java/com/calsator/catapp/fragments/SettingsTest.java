/*
 * Checks the settings screen at drawer position 2 under Robolectric. openSettings stores a user
 * with last pull times, mounts external storage, starts CATActivity and finds the fragment by its
 * tag. The storage test seeds two PDFs in internal storage, then checks the used-space summary,
 * the last-sync line and its switch, the disabled NFC options, and a move of the files to external
 * storage and back. Each move runs through one started service. The guest test checks which
 * options are disabled or hidden.
 */
package com.calsator.catapp.fragments;

import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.R;
import com.calsator.catapp.activities.CATActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    /**
     * Epoch milliseconds used both as the stored last pull time and to build the expected
     * last-sync summary.
     */
    private static final long LAST_PULL = 1718000000000L;

    private SettingsFragment openSettings(String user) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A user who already synced: the list makes no first pull
        prefs.edit().putString("user_id", user).putLong("last_date_pull", LAST_PULL)
                .putLong("last_date_pull_guest", LAST_PULL).putBoolean("pref_last_call_switch", true).commit();
        // External storage must be mounted so the external certificates folder exists for the
        // move.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CATActivity activity = Robolectric.setupActivity(CATActivity.class);
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 2, 2);
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void storagePlaceMovesThePdfsAndTheScreenShowsSpaceAndLastSync() throws Exception {
        File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "certificates");
        File external = new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "certificates");
        internal.mkdirs();
        // 1 MiB plus 0.5 MiB gives 1.5 MB. The summary shows it with two decimals in the default
        // locale, which String.format also uses.
        Files.write(new File(internal, "48213.pdf").toPath(), new byte[1024 * 1024]);
        Files.write(new File(internal, "49102.pdf").toPath(), new byte[512 * 1024]);

        SettingsFragment settings = openSettings("cliente@laboratorio.example.com");
        runStartedServices();
        assertEquals("Espacio usado por los certificados: " + String.format("%.2f", 1.5) + " MB",
                settings.findPreference("pref_download_space").getSummary().toString());
        Preference lastCall = settings.findPreference("pref_last_call");
        assertTrue(lastCall.isVisible());
        // The expected text uses the default time zone, as the screen does.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(LAST_PULL)), lastCall.getSummary());
        // Turning the switch off hides the last-sync line.
        settings.findPreference("pref_last_call_switch").performClick();
        assertFalse(lastCall.isVisible());
        assertTrue(settings.findPreference("pref_native_pdf_reader").isEnabled());
        // No NFC on this device: its options are off
        for (String key : new String[]{"pref_nfc_sound", "pref_nfc_vibration", "pref_nfc_open_certificate"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }

        // Each click flips the storage place and starts one service that moves the files; running
        // it empties the source folder.
        settings.findPreference("pref_download_path_pdf").performClick();
        assertEquals(1, runStartedServices());
        assertEquals("Certificados movidos al almacenamiento externo", lastToast());
        assertArrayEquals(new String[0], internal.list());
        assertEquals(2, external.list().length);

        settings.findPreference("pref_download_path_pdf").performClick();
        runStartedServices();
        assertEquals("Certificados movidos al almacenamiento interno", lastToast());
        assertArrayEquals(new String[0], external.list());
        // The file moved back keeps its full 1 MiB size.
        assertEquals(1024 * 1024, new File(internal, "48213.pdf").length());
    }

    @Test
    public void guestCannotReachNativeReaderNorLastSync() {
        SettingsFragment settings = openSettings("invitado@demo.example.com");
        // A guest cannot turn on the native reader, and the whole last-sync group stays hidden.
        assertFalse(settings.findPreference("pref_native_pdf_reader").isEnabled());
        for (String key : new String[]{"pref_last_call_category", "pref_last_call", "pref_last_call_switch"}) {
            assertFalse(key, settings.findPreference(key).isVisible());
        }
    }
}
