/*
 * Lists calibration records from the content provider in a RecyclerView through one cursor loader
 * (id 0), whose query depends on the bundle passed to it: no bundle loads every row for the user
 * type, a text key searches eight columns, and a downloads key keeps only downloaded certificates.
 * Swipe-to-refresh and first-run checks ask the pull service for data, and the service's local
 * broadcasts, registered in onResume and removed in onPause, show a toast and reload the list.
 * mSharedPreferences is set in onAttach and must exist before onActivityCreated and onCreateLoader
 * read the user id and last-pull dates. Guest users get demo rows and no refresh.
 */
package com.calsator.catapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.calsator.catapp.R;
import com.calsator.catapp.adapters.CalibrationRecyclerViewCursorAdapter;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.services.CatPullService;
import com.calsator.catapp.services.FileManagerService;
import com.calsator.catapp.utils.Utils;

import java.io.File;

public class CalibratedItemsRVListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, TextView.OnEditorActionListener {

    private static final String TAG = CalibratedItemsRVListFragment.class.getCanonicalName();
    /**
     * Value stored under SHOW_DOWNLOADS_KEY and matched against the downloaded_certificate column
     * in onCreateLoader.
     */
    private static final String DOWNLOADED = "1";
    /**
     * Bundle keys read by onCreateLoader; TEXT_FILTER_KEY is checked first, so it wins if a bundle
     * holds both.
     */
    private static final String TEXT_FILTER_KEY = "TEXT_FILTER";
    private static final String SHOW_DOWNLOADS_KEY = "SHOW_DOWNLOADS";
    private static final String SHOW_ALL = "SHOW_ALL";
    /**
     * One receiver handles all five actions; each one gets its own IntentFilter in onResume and
     * its own case in the receiver's switch.
     */
    private static final String ACTION_NEW_DATA = "com.calsator.catapp.services.action.NEW_DATA";
    private static final String ACTION_NO_NEW_DATA = "com.calsator.catapp.services.action.NO_NEW_DATA";
    private static final String ACTION_DATA_DELETED = "com.calsator.catapp.services.action.DATA_DELETED";
    private static final String ACTION_CERTIFICATE_DELETED = "com.calsator.catapp.services.action.CERTIFICATE_DELETED";
    private static final String ACTION_CERTIFICATE_NOT_DELETED = "com.calsator.catapp.services.action.CERTIFICATE_NOT_DELETED";
    private RecyclerView mRecyclerView;
    private CalibrationRecyclerViewCursorAdapter mCalibrationRecyclerViewAdapter;
    private SharedPreferences mSharedPreferences;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set in onCreateOptionsMenu and toggled as a pair by the options handler and by the
     * data-deleted broadcast.
     */
    private MenuItem menuShowDownloads;
    private MenuItem menuShowAll;
    /**
     * Computed in onActivityCreated and read by the refresh listener and onCreateOptionsMenu to
     * hide pulls, the download filter and delete-all.
     */
    private boolean isGuestUser = false;
    /**
     * Chosen in onActivityCreated from the download-path preference; delete-all only opens its
     * dialog when this directory exists.
     */
    private File certificatesRoot;
    private File certificateFullPath;

    public CalibratedItemsRVListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both dates fall back to the default resource integer, so a value equal to that default
        // later marks the first run for that user type.
        long lastDatePullGuest = mSharedPreferences.getLong(getString(R.string.last_date_pull_guest), getResources().getInteger(R.integer.last_date_pull_default));
        long lastDatePull = mSharedPreferences.getLong(getString(R.string.last_date_pull), getResources().getInteger(R.integer.last_date_pull_default));


        String userLogin = mSharedPreferences.getString(getString(R.string.user_id), "");

        // Guest status is decided only by comparing the stored login with the guest login string.
        isGuestUser = userLogin.equals(getString(R.string.guest_login));

        mSwipeRefreshLayout = getView().findViewById(R.id.swiperefreshrv);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.CATColor, R.color.CATColorLight, R.color.CATColorDark);
        //Swipe to refresh data
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // For a non-guest user who is online, the spinner keeps turning until a NEW_DATA
                // or NO_NEW_DATA broadcast clears it. Offline, it stops at once. A guest user only
                // gets the no-new-data toast.
                if (!isGuestUser) {
                    if (Utils.isOnline(getContext())) {
                        pullCalibrationData();
                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.no_new_data));
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });


        //Broadcast Receiver
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.wtf(TAG, "Intent Received");
                switch (intent.getAction()) {
                    case ACTION_NO_NEW_DATA:
                    case ACTION_NEW_DATA:
                        String messageToast;
                        // Both pull results share this branch, and only the toast text differs.
                        if (intent.getAction().equals(ACTION_NEW_DATA)) {
                            messageToast = getString(R.string.new_data);
                        } else {
                            messageToast = getString(R.string.no_new_data);
                        }
                        Utils.showToast(getActivity(), messageToast);
                        mSwipeRefreshLayout.setRefreshing(false);
                        break;
                    case ACTION_DATA_DELETED:
                        // The extra defaults to true when missing. On success the menu shows "show
                        // all" and hides "show downloads".
                        boolean dirDeleted = intent.getBooleanExtra("DIR_DELETED", true);
                        if (dirDeleted) {
                            Utils.showToast(getActivity(), getString(R.string.all_certificates_deleted));
                            menuShowDownloads.setVisible(false);
                            menuShowAll.setVisible(true);
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.all_certificates_deleted_error));
                        }
                        FileManagerService.getSizeDirectory(getContext());
                        break;
                    case ACTION_CERTIFICATE_DELETED:
                        Utils.showToast(getActivity(), getString(R.string.certificate_deleted));
                        break;
                    case ACTION_CERTIFICATE_NOT_DELETED:
                        Utils.showToast(getActivity(), getString(R.string.certificate_deleted_error));
                        break;
                }

                // Every received action, including ones with no case, restarts the loader with
                // null args, which drops any active text or downloaded-only filter.
                getLoaderManager().restartLoader(0, null, CalibratedItemsRVListFragment.this);
            }
        };


        // Keeps the fragment instance across configuration changes, so its fields, such as
        // isGuestUser and the adapter, are kept.
        setRetainInstance(true);
        //Adapter

        mCalibrationRecyclerViewAdapter = new CalibrationRecyclerViewCursorAdapter(getContext(), null);
        mCalibrationRecyclerViewAdapter.notifyDataSetChanged();

        mRecyclerView = getView().findViewById(R.id.recyclerViewCalibrations);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);


        //Set Adapter
        mRecyclerView.setAdapter(mCalibrationRecyclerViewAdapter);

        // The same id 0 is reused by every restartLoader call, so only one query feeds the adapter
        // at a time.
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);

        final String userId = mSharedPreferences.getString(getString(R.string.user_id), "");

        // On the first run, guests get demo data with no connectivity check. Other users pull only
        // when online; offline, nothing is fetched until a swipe refresh.
        if (userId.equals(getString(R.string.guest_login))) {
            if (lastDatePullGuest == getResources().getInteger(R.integer.last_date_pull_default)) {
                //First Run Guest User
                pullCalibrationDataGuest();
            }
        } else {
            if (lastDatePull == getResources().getInteger(R.integer.last_date_pull_default)) {
                if (Utils.isOnline(getContext())) {
                    //First Run
                    pullCalibrationData();
                }
            }
        }

        // Picks the certificates folder: under the app's external Documents directory if the
        // preference is on, otherwise under internal files. Both use the same subfolder name.
        if (mSharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false)) {
            certificatesRoot = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
        } else {
            certificatesRoot = new File(getContext().getFilesDir(), getString(R.string.certificates_directory));
        }
    }



    //Method to execute query data
    private void pullCalibrationData() {
        CatPullService.startQueryInstruments(getContext());
    }

    private void pullCalibrationDataGuest() {
        CatPullService.getDemoData(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calibrated_items_rvlist, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onActivityCreated, so the preferences are ready when that method reads them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating, so only R.menu.main's items, with the
        // visibility set below, remain.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        menuShowDownloads = menu.findItem(R.id.action_show_with_download);
        // Hidden for guests. The show-all item starts hidden because the list starts unfiltered.
        menuShowDownloads.setVisible(!isGuestUser);
        menuShowAll = menu.findItem(R.id.action_show_all);
        menuShowAll.setVisible(false);
        MenuItem menuShow = menu.findItem(R.id.action_show_certificate);
        menuShow.setVisible(false);
        MenuItem menuEmail = menu.findItem(R.id.action_email_recalibration);
        menuEmail.setVisible(false);

        MenuItem menuListView = menu.findItem(R.id.action_filter_calibration);
        menuListView.setVisible(true);

        menu.findItem(R.id.action_delete_all_certificates).
                setVisible(!isGuestUser);

        menu.findItem(R.id.action_share_certificate).setVisible(false);

        // Action bar item for searching.
        SearchView searchView = (SearchView) menuListView.getActionView();
        // Each text change goes to onQueryTextChange, which requeries the provider. Closing the
        // view goes to onClose.
        searchView
                .setOnQueryTextListener(CalibratedItemsRVListFragment.this);
        // Set listeners for SearchView
        searchView.setOnCloseListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(true);

        super.onCreateOptionsMenu(menu, inflater);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handled items still fall through to super.onOptionsItemSelected, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.action_show_all:
                menuShowAll.setVisible(false);
                menuShowDownloads.setVisible(true);
                getLoaderManager().restartLoader(0, null, CalibratedItemsRVListFragment.this);
                break;
            case R.id.action_show_with_download:
                // Restarting with this bundle makes onCreateLoader add downloaded_certificate=1 to
                // the demo_data condition.
                Bundle bundle = new Bundle();
                bundle.putString(SHOW_DOWNLOADS_KEY, DOWNLOADED);
                //Loader
                getLoaderManager().restartLoader(0, bundle, CalibratedItemsRVListFragment.this);
                menuShowAll.setVisible(true);
                menuShowDownloads.setVisible(false);
                break;
            case R.id.action_delete_all_certificates:
                // If the folder does not exist, selecting delete-all does nothing.
                if (certificatesRoot.exists()) {
                    //Confirmation Dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.delete_all_certificates_title));
                    builder.setMessage(getString(R.string.delete_allcertificates_message));

                    // Add the buttons
                    builder.setPositiveButton(getString(R.string.popup_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Starts the deletion in the file service and reloads the list right
                            // away; results also come back through the receiver's deleted cases.
                            FileManagerService.deleteCertificates(getContext());
                            getLoaderManager().restartLoader(0, null, CalibratedItemsRVListFragment.this);

                        }
                    });
                    builder.setNegativeButton(getString(R.string.popup_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Nothing to do
                        }
                    });
                    builder.show();

                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the unfiltered list each time the fragment resumes, so any search or downloads
        // filter is dropped after a pause.
        getLoaderManager().restartLoader(0, null, CalibratedItemsRVListFragment.this);
        //register receiver
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_NEW_DATA));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_NO_NEW_DATA));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_DATA_DELETED));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_CERTIFICATE_DELETED));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_CERTIFICATE_NOT_DELETED));
    }

    @Override
    public void onPause() {
        super.onPause();
        //Unregister BroadcastReceiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Default query: a null projection asks the provider for all columns, limited to demo or
        // non-demo rows.
        String where = "demo_data=?";
        String[] projection = null;
        String userId = mSharedPreferences.getString(getString(R.string.user_id), "");

        // Gives "1" for the guest login and "0" otherwise, matched against demo_data. For example,
        // a guest sees only demo_data=1 rows.
        String isDemo = String.valueOf((userId.equals(getString(R.string.guest_login))) ? 1 : 0);
        String[] whereArgs = new String[]{isDemo};

        if (args != null) {
            if (args.containsKey(TEXT_FILTER_KEY)) {
                projection = new String[]{"*"};
                where = "demo_data=? AND ("
                        + "num_certificate LIKE? OR "
                        + "manufacturer LIKE? OR "
                        + "device LIKE? OR "
                        + "serial_number LIKE? OR "
                        + "applicant LIKE? OR "
                        + "customer_ref LIKE? OR "
                        + "delivery_note LIKE? OR "
                        + "calibration_date_end LIKE? )";
                // Argument order must follow the placeholders: isDemo first, then the same
                // "%text%" pattern eight times, one per LIKE column. Typing "abc" matches any row
                // where one of those columns contains abc.
                whereArgs = new String[]{isDemo, "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%",
                        "%" + args.getString(TEXT_FILTER_KEY) + "%"};
            } else if (args.containsKey(SHOW_DOWNLOADS_KEY)) {
                //Option to filter downloaded certificates for the query
                projection = new String[]{"*"};
                where = "demo_data=? AND downloaded_certificate=?";
                // Pairs isDemo with the stored "1" for downloaded_certificate.
                whereArgs = new String[]{isDemo, args.getString(SHOW_DOWNLOADS_KEY)};
            }
        }

        //Ordering of Loader
        String sortOrder = "certificate_issue DESC";

        // Newest certificate issue first in every query variant.
        return new CursorLoader(getContext(), CalibrationProvider.CONTENT_URI_DATA,
                projection, where, whereArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is logged and not swapped, so the adapter keeps its previous data.
        if ((mCalibrationRecyclerViewAdapter != null) && (data != null)) {
            mCalibrationRecyclerViewAdapter.swapCursor(data);
        } else {
            Log.v("CursorLoader", "OnLoadFinished: calibrationAdapter is null");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCalibrationRecyclerViewAdapter != null) {
            // Swapping in null drops the adapter's reference to the cursor the loader is
            // releasing.
            mCalibrationRecyclerViewAdapter.swapCursor(null);
        } else {
            Log.v("CursorLoader", "OnLoadFinished: calibrationAdapter is null");
        }
    }

    @Override
    public boolean onClose() {
        // Passes an empty string to the adapter's own filter. Returning true tells SearchView the
        // listener handles closing itself.
        mCalibrationRecyclerViewAdapter.getFilter().filter("");
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so SearchView runs its default submit; filtering already happens on each
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        if (TextUtils.isEmpty(newText)) {
            // An empty query reloads the full list, the same as choosing show all.
            getLoaderManager().restartLoader(0, null, this);
        } else {
            Bundle args = new Bundle();
            args.putString(TEXT_FILTER_KEY, newText);
            getLoaderManager().restartLoader(0, args, this);
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event means an IME action rather than a key press, and key-down is skipped so the
        // reset runs once per key press. The text is cleared, the keyboard hidden and the event
        // consumed.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            //Reset the text
            v.setText("");
            //hide Keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        return true;
    }
}
