/*
 * Shows one certificate PDF in a PDFView and lets the user share it as an attachment. When the
 * activity is ready, the fragment reads the default shared preferences to decide whether the user
 * is the guest login. Guests get the named file from the bundled demo_certs assets. Other users
 * get it from a certificates directory in internal or app-specific external storage, chosen by a
 * download-path preference. Both load paths set the title, can reset the page and register the
 * fragment as the viewer's load, page, error and render listener, so later callbacks update the
 * title and fit the page to width.
 */
package com.calsator.catapp.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calsator.catapp.R;
import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;

public class PdfFragment extends Fragment implements OnLoadCompleteListener, OnPageChangeListener, OnErrorListener,
    OnRenderListener {
  private static final String TAG = PdfFragment.class.getSimpleName();
  private PDFView pdfView;
  /**
   * Zero-based page the viewer opens on. onPageChanged keeps it current, and a load with resetPage
   * true sets it back to 0 before it is passed as the default page.
   */
  private Integer pageNumber = 1;
  /**
   * Name shown as the title, set by both load methods. The page-counter title and the share
   * subject are built from it.
   */
  private String pdfName = null;
  private boolean mSwipeVertical;
  private boolean mIsExternalStorage;
  /**
   * Certificate file of a signed-in user. It is set only on that path and is read by the share
   * action.
   */
  private File mCertificate;
  private boolean isGuestUser = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without this, onCreateOptionsMenu is never called for this fragment and the share item
    // cannot appear.
    setHasOptionsMenu(true);
    return inflater.inflate(R.layout.fragment_pdf, container, false);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The fragment instance survives configuration changes, so fields such as pageNumber and
    // mCertificate are kept across them.
    setRetainInstance(true);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    String login = prefs.getString(getString(R.string.user_id), "");
    // Any stored user id other than the guest login, including the empty default, counts as a
    // signed-in user.
    isGuestUser = login.equals(getString(R.string.guest_login));

    Bundle extras = getArguments();
    // FILE_NAME is a bare file name, resolved against the assets folder or the certificates
    // directory below. When it is absent, nothing is loaded.
    String fileName = extras.getString("FILE_NAME");
    pdfView = getView().findViewById(R.id.pdfView);
    pdfView.useBestQuality(prefs.getBoolean(getString(R.string.pref_native_pdf_quality_res), false));
    mSwipeVertical = prefs.getBoolean(getString(R.string.pref_native_pdf_vertical_swipe), false);

    if (isGuestUser) {
      if (fileName != null) {
        displayFromAssets(fileName, true);
      }
    } else {
      mIsExternalStorage = prefs.getBoolean(getString(R.string.pref_download_path_pdf), false);
      File certificatesDir;
      if (mIsExternalStorage) {
        // external storage
        certificatesDir = new File(
            getContext().getExternalFilesDir(
                Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
      } else {
        // internal storage
        certificatesDir = new File(getContext().getFilesDir(), getString(R.string.certificates_directory));
      }
      if (fileName != null) {
        mCertificate = new File(certificatesDir, fileName);
        // If the file is missing, the viewer stays empty but mCertificate still refers to that
        // path.
        if (mCertificate.exists()) {
          display(mCertificate, true);
        }
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing removes items already in the menu, so only the inflated main menu remains, with
    // every item but sharing hidden.
    menu.clear();
    inflater.inflate(R.menu.main, menu);
    menu.findItem(R.id.action_show_with_download).setVisible(false);
    menu.findItem(R.id.action_show_all).setVisible(false);
    menu.findItem(R.id.action_show_certificate).setVisible(false);
    menu.findItem(R.id.action_email_recalibration).setVisible(false);
    menu.findItem(R.id.action_filter_calibration).setVisible(false);
    menu.findItem(R.id.action_delete_all_certificates).setVisible(false);
    // Guests only view bundled assets, so the share item is shown only to signed-in users.
    menu.findItem(R.id.action_share_certificate).setVisible(!isGuestUser);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_share_certificate) {
      // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI handed out by
      // FileProvider.
      Intent shareIntent = new Intent()
          .setAction(Intent.ACTION_SEND)
          .setType("application/pdf")
          .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        if (mCertificate.exists()) {
          // The package name is passed as the authority, so it must match the FileProvider
          // authority declared for the app. FileProvider throws IllegalArgumentException for a
          // file outside its configured paths, and the catch turns that into an error toast.
          shareIntent.putExtra(Intent.EXTRA_STREAM,
              FileProvider.getUriForFile(getContext(), getContext().getPackageName(), mCertificate));
          shareIntent.putExtra(Intent.EXTRA_SUBJECT,
              getString(R.string.toolbar_share_certificate_subject)
                  .concat(" ")
                  .concat(pdfName));
          shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.toolbar_share_certificate_extra_text));
          startActivity(Intent.createChooser(shareIntent, getString(R.string.toolbar_share_certificate)));
        }
      } catch (IllegalArgumentException e) {
        Crashlytics.logException(e);
        Utils.showToast(getActivity(), getString(R.string.toolbar_share_certificate_error));
      }
    }
    // All other items fall through to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Loads a PDF from the demo_certs asset folder for guests. Swiping is horizontal unless the
   * vertical-swipe preference is on.
   */
  private void displayFromAssets(String assetFileName, boolean resetPage) {
    if (resetPage) {
      pageNumber = 0;
    }
    // Assigns pdfName and shows it as the title in one step. onPageChanged later appends the page
    // counter.
    getActivity().setTitle(pdfName = assetFileName);
    pdfView.fromAsset("demo_certs/" + assetFileName)
        .enableSwipe(true)
        .swipeHorizontal(!mSwipeVertical)
        .enableDoubletap(true)
        .defaultPage(pageNumber)
        .enableAnnotationRendering(true)
        .enableAntialiasing(true)
        .scrollHandle(null)
        .onError(this)
        .onLoad(this)
        .onPageChange(this)
        .onRender(this)
        .load();
  }

  /**
   * Same setup as displayFromAssets, but it reads a file on disk and keeps the viewer's default
   * scroll handle.
   */
  private void display(File file, boolean resetPage) {
    if (resetPage) {
      pageNumber = 0;
    }
    getActivity().setTitle(pdfName = file.getName());
    pdfView.fromFile(file).enableSwipe(true).swipeHorizontal(!mSwipeVertical).enableDoubletap(true)
        .defaultPage(pageNumber)
        .enableAnnotationRendering(true)
        .enableAntialiasing(true)
        .onError(this)
        .onLoad(this)
        .onPageChange(this)
        .onRender(this)
        .load();
  }

  @Override public void onPageChanged(int page, int pageCount) {
    pageNumber = page;
    // The viewer reports a zero-based page, so page 0 of 5 for a.pdf gives the title "a.pdf 1 /
    // 5".
    getActivity().setTitle(String.format("%s %s / %s", pdfName, page + 1, pageCount));
  }

  @Override public void loadComplete(int nbPages) {
    Log.d("PDF LOADED", "Pages ".concat(String.valueOf(nbPages)));
  }

  @Override public void onError(Throwable t) {
    Log.d("ERROR PDF", String.valueOf(t));
  }

  @Override public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
    // This runs after the first render, when sizes are known, and scales the page to fill the
    // view's width.
    pdfView.fitToWidth();
  }
}
