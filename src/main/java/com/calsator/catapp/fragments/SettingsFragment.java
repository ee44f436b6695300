/*
 * Shows the app's preference screen and keeps it in step with device state, the login and a
 * background file service. On creation it asks FileManagerService for the certificates' size and
 * builds a receiver for two local broadcasts. One broadcast reports how a certificate move ended,
 * and the other carries the size shown in the storage summary. onResume registers that receiver
 * and this fragment as a preference listener, then enables or hides entries by NFC support, guest
 * login and writable external storage. onPause unregisters both, so updates arrive only while the
 * screen is in the foreground.
 */
package com.calsator.catapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.calsator.catapp.R;
import com.calsator.catapp.nfc.NFCHelper;
import com.calsator.catapp.services.FileManagerService;
import com.calsator.catapp.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * These strings must equal the actions the file service broadcasts, or the receiver's switch
   * never matches them.
   */
  private static final String ACTION_MOVE_CERTIFICATES = "com.calsator.catapp.services.action.MOVE_CERTIFICATES";
  private static final String ACTION_DATA_SIZE = "com.calsator.catapp.services.action.DATA_SIZE";
  private static final String TAG = "SettingsFragment";

  private SharedPreferences mSharedPreferences;
  private BroadcastReceiver mBroadcastReceiver;
  private NFCHelper nfcHelper;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    nfcHelper = new NFCHelper(getActivity());
    // The size request goes out before the receiver is registered. Its reply is only delivered if
    // it is broadcast after onResume registers the receiver.
    FileManagerService.getSizeDirectory(getContext());
    mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The filters registered in onResume admit only these two actions, so the action here is
        // never null.
        switch (action) {
          case ACTION_MOVE_CERTIFICATES:
            boolean isExternal = intent.getBooleanExtra("IS_EXTERNAL_STORAGE", false);
            // With DIR_FILES at 0, IS_EXTERNAL_STORAGE picks the external or the internal success
            // toast. A positive count shows the error toast, and a negative count shows nothing.
            int directoryFiles = intent.getIntExtra("DIR_FILES", 0);
            if (isExternal && directoryFiles == 0) {
              Utils.showToast(getActivity(), getString(R.string.all_certificates_moved_external_storage));
            } else if (! isExternal && directoryFiles == 0) {
              Utils.showToast(getActivity(), getString(R.string.all_certificates_moved_internal_storage));
            } else if (directoryFiles > 0) {
              Utils.showToast(getActivity(), getString(R.string.all_certificates_moved_error));
            }
            break;
          case ACTION_DATA_SIZE:
            long size = intent.getLongExtra("CERTIFICATES_SIZE", 0L);
            // Bytes become megabytes by dividing twice by 1024 in floating point. For example,
            // 5,242,880 bytes gives 5.0, shown as 5.00 MB with the default locale's decimal
            // separator.
            double dSize = ((double) size / 1024 / 1024);
            // The directory follows the same download-path preference that PdfFragment uses: the
            // external documents folder when it is true, the internal files folder otherwise.
            boolean isExternalStorage = mSharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false);
            File certificatesDir;
            if (isExternalStorage) {
              certificatesDir = new File(
                  getContext().getExternalFilesDir(
                      Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
            } else {
              certificatesDir = new File(getContext().getFilesDir(), getString(R.string.certificates_directory));
            }
            long free = certificatesDir.getFreeSpace() / 1024 / 1024;
            long total = certificatesDir.getTotalSpace() / 1024 / 1024;
            long available = certificatesDir.getUsableSpace() / 1024 / 1024;
            getPreferenceScreen().findPreference(getString(R.string.pref_download_space))
                .setSummary(getString(R.string.pref_download_space_summary).concat(" ")
                    .concat(String.format("%.2f", dSize).concat(" MB")));
            break;
        }
      }
    };
    try {
      // A ClassCastException from inflating the preference XML or reading the preferences is
      // logged and reported instead of being rethrown.
      addPreferencesFromResource(R.xml.preferences);
      mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    } catch (ClassCastException e) {
      Log.wtf("PREF", e.toString());
      Crashlytics.logException(e);
    }

    //Get last call pull from sharedPref
    long reportedDateSharedPref = mSharedPreferences.getLong(getString(R.string.last_date_pull),
        getResources().getInteger(R.integer.last_date_pull_default));
    // The stored value is epoch milliseconds. An integer resource supplies the default when no
    // pull has been recorded.
    Date reportedDate = new Date(reportedDateSharedPref);
    // SimpleDateFormat uses the device's default locale and time zone, so the summary shows local
    // time.
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    getPreferenceScreen().findPreference(getString(R.string.pref_last_call)).setSummary(sdf.format(reportedDate));
  }

  @Override
  public void onResume() {
    super.onResume();
    // The receiver is registered here and removed in onPause, so it touches getActivity and the
    // preference screen only while the fragment is resumed.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver,
        new IntentFilter(ACTION_MOVE_CERTIFICATES));
    // Registering the same receiver with a second filter lets it get both actions. The single
    // unregisterReceiver call in onPause removes both registrations.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver,
        new IntentFilter(ACTION_DATA_SIZE));

    //Enable or disable NFC preferences
    if (nfcHelper.ifNfcCapable()) {
      getPreferenceScreen().findPreference(getString(R.string.pref_nfc_sound)).setEnabled(true);
      getPreferenceScreen().findPreference(getString(R.string.pref_nfc_vibration)).setEnabled(true);
      getPreferenceScreen().findPreference(getString(R.string.pref_nfc_open_certificate)).setEnabled(true);
    } else {
      getPreferenceScreen().findPreference(getString(R.string.pref_nfc_sound)).setEnabled(false);
      getPreferenceScreen().findPreference(getString(R.string.pref_nfc_vibration)).setEnabled(false);
      getPreferenceScreen().findPreference(getString(R.string.pref_nfc_open_certificate)).setEnabled(false);
    }

    //Login as guest mode does not have access to some settings
    String login = mSharedPreferences.getString(getString(R.string.user_id), "");
    // Guests cannot use the native PDF reader setting or any last-call entry. For other users, the
    // last-call entry follows its switch, the same rule onSharedPreferenceChanged applies when the
    // switch changes later.
    if (login.equals(getString(R.string.guest_login))) {
      getPreferenceScreen().findPreference(getString(R.string.pref_native_pdf_reader)).setEnabled(false);
      getPreferenceScreen().findPreference(getString(R.string.pref_last_call_category)).setVisible(false);
      getPreferenceScreen().findPreference(getString(R.string.pref_last_call)).setVisible(false);
      getPreferenceScreen().findPreference(getString(R.string.pref_last_call_switch)).setVisible(false);
    } else {
      getPreferenceScreen().findPreference(getString(R.string.pref_native_pdf_reader)).setEnabled(true);
      getPreferenceScreen().findPreference(getString(R.string.pref_last_call_category)).setVisible(true);
      getPreferenceScreen().findPreference(getString(R.string.pref_last_call_switch)).setVisible(true);
      if (mSharedPreferences.getBoolean(getString(R.string.pref_last_call_switch), false)) {
        getPreferenceScreen().findPreference(getString(R.string.pref_last_call)).setVisible(true);
      } else {
        getPreferenceScreen().findPreference(getString(R.string.pref_last_call)).setVisible(false);
      }
    }

    // The storage-location option can be changed only while external storage is writable. Its
    // stored value is left as it is.
    if (Utils.isExternalStorageWritable()) {
      getPreferenceScreen().findPreference(getString(R.string.pref_download_path_pdf)).setEnabled(true);
    } else {
      getPreferenceScreen().findPreference(getString(R.string.pref_download_path_pdf)).setEnabled(false);
    }

    try {
      // This listener is what starts certificate moves. A NullPointerException from a missing
      // preference screen is reported instead of crashing the screen.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    } catch (NullPointerException e) {
      Crashlytics.logException(e);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
    try {
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    } catch (NullPointerException e) {
      Log.wtf("PREF PAUSE", e.toString());
      Crashlytics.logException(e);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A change to the download-path preference starts the certificate move in FileManagerService.
    // A change to the switch shows or hides the last-call entry. All other keys are ignored.
    if (key.equals(getString(R.string.pref_download_path_pdf))) {
      FileManagerService.moveCertificates(getContext());
    } else if (key.equals(getString(R.string.pref_last_call_switch))) {
      getPreferenceScreen().findPreference(getString(R.string.pref_last_call))
          .setVisible(sharedPreferences.getBoolean(getString(R.string.pref_last_call_switch), false));
    }
  }

  /**
   * Reads the space on the volume holding file, in megabytes, once through File and once through
   * StatFs. It also reads the available space in kilobytes from block counts. Nothing happens when
   * the file does not exist.
   */
  public void remainingLocalStorage(File file) {
    if (file.exists()) {
      long freePath = file.getFreeSpace() / 1024 / 1024;
      long totalPath = file.getTotalSpace() / 1024 / 1024;
      long availablePath = file.getUsableSpace() / 1024 / 1024;
      StatFs statFs = new StatFs(file.getAbsolutePath());
      statFs.restat(file.getAbsolutePath());
      long freeBytesFS = statFs.getFreeBytes() / 1024 / 1024;
      long availableBytesFS = statFs.getAvailableBytes() / 1024 / 1024;
      long totalBytesFS = statFs.getTotalBytes() / 1024 / 1024;
      // Available blocks times block size gives bytes, then dividing by 1024 gives kilobytes. For
      // example, 1,000 blocks of 4,096 bytes gives 4,000.
      long blockSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1024;
    }
  }
}
