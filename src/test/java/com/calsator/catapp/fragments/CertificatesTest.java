/*
 * Runs CATActivity with its fragments against the lab server and follows the certificate screens
 * end to end. The list is pulled by a started IntentService, then searched and refreshed; the
 * detail leads to PDF download, display, sharing, opening in another app and deleting downloaded
 * files. Each test first writes the signed-in state into preferences and the keys provider, and
 * openList() then builds the activity, runs the one started service and waits for three rows.
 * Fragments are found by tag, menu actions call onOptionsItemSelected directly, and dialogs are
 * confirmed through their positive button.
 */
package com.calsator.catapp.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.R;
import com.calsator.catapp.activities.CATActivity;
import com.calsator.catapp.db.CalibrationProvider;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Certificate list, detail and PDF, through CATActivity as the app joins its fragments. */
public class CertificatesTest extends AppTestBase {

    /**
     * This address goes both into the keys row and into user_id.
     */
    private static final String CUSTOMER = "cliente@laboratorio.example.com";

    /**
     * This is the application context, whose preferences, content resolver and files directory the
     * activity shares, so values written here are what the app reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the detail test can save state, destroy the activity and build it
     * again.
     */
    private ActivityController<CATActivity> controller;
    private CATActivity activity;

    /** The customer as LoginFirebaseActivity.loginCAT leaves him: keys row 1 and user_id, single company. */
    private void signInCustomer() {
        // The keys row must exist before openList(). It is company 101, and its name is what the
        // detail later shows as the applicant.
        ContentValues keys = new ContentValues();
        keys.put("velneo", "vln-101-4f8e2a9c");
        keys.put("apache", "apa-101-b73d15e0");
        keys.put("nfc", "nfc-101-92c6a4d1");
        keys.put("company_id", 101);
        keys.put("company_name", "Metalurgia Norte S.L.");
        keys.put("email", CUSTOMER);
        context.getContentResolver().insert(CalibrationProvider.CONTENT_URI_KEYS, keys);
        pref(R.string.user_id, CUSTOMER);
    }

    private void pref(int key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only Boolean and String values are used; any other non-Boolean value is cast to String.
        if (value instanceof Boolean) {
            editor.putBoolean(context.getString(key), (Boolean) value);
        } else {
            editor.putString(context.getString(key), (String) value);
        }
        // commit() writes synchronously, so the value is in place before the activity is built.
        editor.commit();
    }

    /** Opens the main screen, runs the pull the list starts and waits for the rows. */
    private void openList() throws Exception {
        // setup() takes the activity through resume, and that is when the list starts its pull.
        controller = Robolectric.buildActivity(CATActivity.class).setup();
        activity = controller.get();
        // Exactly one service must have been started at launch, and it is run here synchronously
        // through runStartedServices.
        assertEquals(1, runStartedServices());
        // A count of three rows is the sign that the server's answer has been loaded into the
        // adapter.
        waitFor("the certificates", () -> list().getAdapter().getItemCount() == 3);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerViewCalibrations);
    }

    /**
     * Fragments are looked up by tag, which is expected to be the class's simple name; the result
     * is null while the fragment is not added.
     */
    private Fragment fragment(Class<? extends Fragment> type) {
        return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** The row at the position, laid out. */
    private View row(int position) {
        // Scrolling and idling for 100 ms lets the RecyclerView lay out the row;
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        list().scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null before any toast, so it can be polled safely inside waitFor.
        return toast == null ? null : text(toast.getView(), R.id.text);
    }

    private void menu(Fragment fragment, int id) {
        // Calls the fragment's handler directly with a RoboMenuItem that carries only the id,
        // without going through a menu.
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void refresh() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefreshrv);
        swipe.setRefreshing(true);                  // the pull shows the spinner, then asks the listener
        // The listener is a private field of SwipeRefreshLayout, so it is read by reflection and
        // called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    /** Clicks a row and waits for its detail. */
    private View openDetail(int position) {
        row(position).performClick();
        // Both checks are needed because the fragment can be found by its tag before its view has
        // been created.
        waitFor("the detail", () -> fragment(CalibratedItemFragment.class) != null
                && fragment(CalibratedItemFragment.class).getView() != null);
        return fragment(CalibratedItemFragment.class).getView();
    }

    private File certificates() {
        // Downloaded PDFs are expected in files/certificates, and the delete-all step expects this
        // folder itself to be removed.
        return new File(context.getFilesDir(), "certificates");
    }

    private int downloaded(String file) {
        // Reads the downloaded flag of the row with this file name from the first row of the
        // result; if no row matches, getInt throws.
        try (Cursor c = context.getContentResolver().query(CalibrationProvider.CONTENT_URI_DATA,
                new String[]{"downloaded_certificate"}, "certificate_filename=?", new String[]{file}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private Intent chooser() {
        // getNextStartedActivity removes the intent from the queue, so each chooser can be read
        // only once; the method returns the intent the chooser wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void customerListPullsShowsSearchesAndRefreshes() throws Exception {
        signInCustomer();
        openList();
        // The first pull found data, so the new-data toast is expected.
        assertEquals(context.getString(R.string.new_data), lastToast());

        // Newest first; the applicant only where it is not the registered company
        View newest = row(0);
        assertEquals("Certificado nº 25-0042-T", text(newest, R.id.certificate_number_adapter));
        assertEquals("Testo 735-2", text(newest, R.id.device_adapter));
        assertEquals("60412287", text(newest, R.id.identification_adapter));
        assertEquals("Talleres Norte Mantenimiento S.L.", text(newest, R.id.applicant_adapter));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.applicant_row).getVisibility());
        assertEquals("17-01-2025", text(newest, R.id.issue_date_adapter));
        View oldest = row(2);
        assertEquals("Certificado nº 24-0153-P", text(oldest, R.id.certificate_number_adapter));
        assertEquals(View.GONE, oldest.findViewById(R.id.applicant_row).getVisibility());
        assertEquals("Su referencia: PED-2024-118", text(oldest, R.id.ref_customer_adapter));
        assertEquals("Albarán: ALB-24-0311", text(oldest, R.id.delivery_note_adapter));
        assertEquals("14-03-2024", text(oldest, R.id.issue_date_adapter));
        // The middle certificate is at position 1, so the rows are ordered by issue date, newest
        // first.
        assertEquals("Certificado nº 24-0287-D", text(row(1), R.id.certificate_number_adapter));

        // Search through the action bar's SearchView; closing it shows all again
        Toolbar bar = activity.findViewById(R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.action_filter_calibration);
        // Expanding the action view and idling creates the SearchView before a query is set.
        search.expandActionView();
        idle();
        SearchView searchView = (SearchView) search.getActionView();
        // With submit set to false the list filters as the text changes; "ALB-25" leaves only the
        // newest certificate.
        searchView.setQuery("ALB-25", false);
        waitFor("the filtered list", () -> list().getAdapter().getItemCount() == 1);
        assertEquals("Certificado nº 25-0042-T", text(row(0), R.id.certificate_number_adapter));
        searchView.setQuery("Mitutoyo", false);
        // The count was already 1: wait for the new filter's row itself
        waitFor("the filtered list", () -> list().getAdapter().getItemCount() == 1
                && "Certificado nº 24-0287-D".equals(text(row(0), R.id.certificate_number_adapter)));
        View found = row(0);
        assertEquals("Certificado nº 24-0287-D", text(found, R.id.certificate_number_adapter));
        // Its row, where the other had no reference, shows the reference again
        assertEquals(View.VISIBLE, found.findViewById(R.id.delivery_note_row).getVisibility());
        assertEquals("Su referencia: PED-2024-204", text(found, R.id.ref_customer_adapter));
        View close = searchView.findViewById(R.id.search_close_btn);
        close.performClick();   // clears the text
        waitFor("all again", () -> list().getAdapter().getItemCount() == 3);
        close.performClick();   // empty text: onClose
        waitFor("all again", () -> list().getAdapter().getItemCount() == 3);

        // Swipe to refresh: nothing issued since the first pull
        refresh();
        // Refreshing starts one more pull. The server has nothing newer, so the no-new-data toast
        // appears and all three rows remain.
        assertEquals(1, runStartedServices());
        waitFor("the answer", () -> context.getString(R.string.no_new_data).equals(lastToast()));
        assertEquals(3, list().getAdapter().getItemCount());
        // Offline, the pull stops its spinner
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh();
        // Offline, refreshing starts no service and turns its spinner off.
        assertEquals(0, runStartedServices());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefreshrv)).isRefreshing());
    }

    @Test
    public void guestSeesDemoCertificatesAndTheirPdf() throws Exception {
        // The guest login as user_id is enough to get the demo certificates without any keys row;
        // vertical swipe is switched on so that it can be checked in the PDF view.
        pref(R.string.user_id, context.getString(R.string.guest_login));
        pref(R.string.pref_native_pdf_vertical_swipe, true);
        openList();
        assertEquals("Certificado nº DEMO-24-003", text(row(0), R.id.certificate_number_adapter));
        assertEquals(View.GONE, row(0).findViewById(R.id.applicant_row).getVisibility());
        refresh();
        // A guest refresh starts no service but still reports that there is no new data.
        assertEquals(0, runStartedServices());
        assertEquals(context.getString(R.string.no_new_data), lastToast());

        openDetail(0);
        menu(fragment(CalibratedItemFragment.class), R.id.action_show_certificate);
        // The title starts with the file name and then shows "page / total", so this prefix
        // confirms that the demo PDF opened at page 1.
        waitFor("the demo PDF", () -> String.valueOf(activity.getTitle()).startsWith("DEMO-24-003.pdf 1 / "));
        PdfFragment pdf = (PdfFragment) fragment(PdfFragment.class);
        assertTrue(((PDFView) pdf.getView().findViewById(R.id.pdfView)).getPageCount() > 0);
        assertTrue(((PDFView) pdf.getView().findViewById(R.id.pdfView)).isSwipeVertical());
    }

    @Test
    public void detailDownloadsShowsSharesAndRequestsRecalibration() throws Exception {
        signInCustomer();
        openList();
        // Position 2 holds the oldest certificate, whose fields are checked one by one below.
        View detail = openDetail(2);
        assertEquals("24-0153-P", text(detail, R.id.certificate_number));
        assertEquals("Metalurgia Norte S.L.", text(detail, R.id.certificate_applicant));
        assertEquals("WIKA", text(detail, R.id.certificate_manufacturer));
        assertEquals("CPG1500", text(detail, R.id.certificate_device));
        assertEquals("1A2B3C4D", text(detail, R.id.certificate_identification));
        assertEquals("Manómetro digital", text(detail, R.id.certificate_item));
        assertEquals("11-03-2024 a 12-03-2024", text(detail, R.id.certificate_calibration_dates));
        assertEquals("14-03-2024", text(detail, R.id.certificate_issue_date));
        assertEquals("MN-MAN-014", text(detail, R.id.certificate_calibration_internal_code));
        assertEquals("A24-0153", text(detail, R.id.certificate_calibration_internal_issue));
        ImageView logo = detail.findViewById(R.id.logoIlacENACCertificate);
        // getCreatedFromResId shows which drawable resource the logo came from; this certificate
        // gets logo_ilac_enac and also shows the CAT logo.
        assertEquals(R.drawable.logo_ilac_enac, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.logoCATCertificate).getVisibility());

        // Recalibration request: an email to the lab with the instrument's data
        Fragment item = fragment(CalibratedItemFragment.class);
        menu(item, R.id.action_email_recalibration);
        Intent email = chooser();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient is the app's email string resource. The body must contain manufacturer,
        // device and identification as one comma-separated run, together with the certificate
        // number.
        assertEquals(context.getString(R.string.email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("WIKA, CPG1500, 1A2B3C4D") && body.contains("24-0153-P"));

        // The process dies; the detail comes back from its saved state
        Bundle state = new Bundle();
        // Saves the state and tears the activity down through destroy, then builds it again with
        // setup(state); the detail has to come back from the bundle, without a new click.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(CATActivity.class).setup(state);
        activity = controller.get();
        idle();
        item = fragment(CalibratedItemFragment.class);
        assertEquals("24-0153-P", text(item.getView(), R.id.certificate_number));

        // Download: into the certificates folder, the row marked, the PDF shown
        menu(item, R.id.action_show_certificate);
        // Waiting on both the fragment and the title means the download and the first page's
        // rendering have both finished.
        waitFor("the PDF", () -> fragment(PdfFragment.class) != null
                && String.valueOf(activity.getTitle()).startsWith("A24-0153.pdf 1 / "));
        // The latest dialog is the download's progress dialog, whose title must end in the
        // certificate number; it must be dismissed once the download is done.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.download_dialog_title) + "24-0153-P",
                shadowOf(progress).getTitle().toString());
        assertFalse(progress.isShowing());
        File pdf = new File(certificates(), "A24-0153.pdf");
        try (InputStream served = getClass().getResourceAsStream("/lab-server/certificates/A24-0153/A24-0153.pdf")) {
            // A byte-for-byte comparison with the file the server serves from the test resources
            // shows that the whole file was written.
            assertTrue(Arrays.equals(served.readAllBytes(), Files.readAllBytes(pdf.toPath())));
        }
        // The data row's downloaded_certificate becomes 1 once the file has been stored.
        assertEquals(1, downloaded("A24-0153.pdf"));
        // This test never sets the vertical-swipe preference, so the view is expected to swipe
        // horizontally.
        assertFalse(((PDFView) fragment(PdfFragment.class).getView().findViewById(R.id.pdfView)).isSwipeVertical());

        // Share from the PDF view
        menu(fragment(PdfFragment.class), R.id.action_share_certificate);
        Intent share = chooser();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI under the app's authority with the certificates path,
        // not a file path.
        assertEquals(Uri.parse("content://com.calsator.catapp/certificates/A24-0153.pdf"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Certificado de calibración A24-0153.pdf", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.toolbar_share_certificate_extra_text),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAsksOnMobileDataReportsMissingAndOpensWithAnotherApp() throws Exception {
        signInCustomer();
        // With pref_download_pdf on, the download asks first on mobile data; with the native
        // reader off, the PDF goes to an outside viewer instead of PdfFragment.
        pref(R.string.pref_download_pdf, true);
        pref(R.string.pref_native_pdf_reader, false);
        // Registers an activity that handles ACTION_VIEW for application/pdf, so that there is an
        // app to offer the PDF to.
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.View");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(reader, pdfs);
        openList();

        // A CAT certificate whose PDF the server lacks, on mobile data
        View detail = openDetail(1);
        // The detail at position 1 shows the CAT ruler logo and hides the separate CAT logo.
        assertEquals("20-05-2024", text(detail, R.id.certificate_calibration_dates));
        ImageView logo = detail.findViewById(R.id.logoIlacENACCertificate);
        assertEquals(R.drawable.logo_cat_ruler, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, detail.findViewById(R.id.logoCATCertificate).getVisibility());
        Fragment item = fragment(CalibratedItemFragment.class);
        menu(item, R.id.action_show_certificate);
        // The question's positive button reads download_anyway, and confirming it starts the
        // download.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.download_anyway),
                ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm();
        // The server has no PDF for this certificate, so the only result is a toast and no file is
        // left behind.
        waitFor("the answer", () -> context.getString(R.string.certificate_not_found_message).equals(lastToast()));
        assertFalse(new File(certificates(), "A24-0287.pdf").exists());

        // No connection
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network info is kept so that the connection can be restored later.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(item, R.id.action_show_certificate);
        // Offline, the show action gives a toast at once, with no dialog.
        assertEquals(context.getString(R.string.no_internet_connection_title), lastToast());

        // Back online: downloaded after asking, then offered to the other app
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        // Popping the detail returns to the list, so that another row can be opened.
        activity.getSupportFragmentManager().popBackStackImmediate();
        openDetail(0);
        menu(fragment(CalibratedItemFragment.class), R.id.action_show_certificate);
        confirm();
        // Waiting with peek leaves the intent in the queue for chooser() to take.
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = chooser();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.calsator.catapp/certificates/A25-0042.pdf"), view.getData());
        assertTrue(new File(certificates(), "A25-0042.pdf").exists());
        // With the native reader off, no PdfFragment is added.
        assertNull(fragment(PdfFragment.class));
    }

    @Test
    public void downloadedPdfsAreFilteredAndDeleted() throws Exception {
        signInCustomer();
        openList();
        // Two PDFs downloaded before
        certificates().mkdirs();
        // Copies two of the server's PDFs into the folder and marks their rows, as if they had
        // been downloaded earlier; the update matches rows by certificate_filename.
        for (String name : new String[]{"A24-0153", "A25-0042"}) {
            try (InputStream in = getClass().getResourceAsStream("/lab-server/certificates/" + name + "/" + name + ".pdf")) {
                Files.copy(in, new File(certificates(), name + ".pdf").toPath());
            }
            ContentValues downloaded = new ContentValues();
            downloaded.put("downloaded_certificate", 1);
            context.getContentResolver().update(CalibrationProvider.CONTENT_URI_DATA, downloaded,
                    "certificate_filename=?", new String[]{name + ".pdf"});
        }
        Fragment listFragment = fragment(CalibratedItemsRVListFragment.class);
        // Showing only downloaded certificates leaves the two marked rows, and the first one shows
        // the downloaded icon.
        menu(listFragment, R.id.action_show_with_download);
        waitFor("the downloaded ones", () -> list().getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.pdf_downloaded).getVisibility());
        menu(listFragment, R.id.action_show_all);
        waitFor("all", () -> list().getAdapter().getItemCount() == 3);
        // In the full list the middle row, which was not downloaded, keeps its icon INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.pdf_downloaded).getVisibility());

        // Long press on a downloaded row
        row(0).performLongClick();
        // Confirming the long press on the first row, A25-0042, deletes its file, clears its flag
        // and shows a toast.
        confirm();
        assertFalse(new File(certificates(), "A25-0042.pdf").exists());
        assertEquals(0, downloaded("A25-0042.pdf"));
        assertEquals(context.getString(R.string.certificate_deleted), lastToast());
        // Runs any service the single delete started, so the next count sees only the service
        // started by delete-all.
        runStartedServices();

        // Delete all (menu, confirmation)
        menu(listFragment, R.id.action_delete_all_certificates);
        confirm();
        // Delete-all is carried out by exactly one started service, run here; afterwards the
        // folder is gone and the remaining flag is cleared.
        assertEquals(1, runStartedServices());
        waitFor("the answer", () -> context.getString(R.string.all_certificates_deleted).equals(lastToast()));
        assertFalse(certificates().exists());
        assertEquals(0, downloaded("A24-0153.pdf"));
    }
}
