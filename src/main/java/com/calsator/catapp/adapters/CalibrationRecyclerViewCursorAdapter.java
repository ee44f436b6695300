/*
 * Binds the rows of a calibration-certificate cursor to RecyclerView cards and lets the user open
 * or delete each row's downloaded PDF. The adapter holds one current cursor; swapCursor and
 * changeCursor replace it and move the DataSetObserver registration, so the cursor's change and
 * invalidation events set mDataValid and redraw the list. Binding reads each row by fixed column
 * indexes and picks icons, visible table rows and padding from those values and from preferences
 * read once in the constructor. A click moves the shared cursor to the holder's position and
 * passes that row's _id to the hosting context. A long click offers to delete the PDF file, then
 * updates the row's downloaded flag through the content provider and sends a local broadcast with
 * the outcome.
 */
package com.calsator.catapp.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.calsator.catapp.R;
import com.calsator.catapp.db.CalibrationDB;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.services.FileManagerService;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.SQLException;

public class CalibrationRecyclerViewCursorAdapter
        extends RecyclerView.Adapter<CalibrationRecyclerViewCursorAdapter.CalibrationViewHolder>
        implements Filterable {

    // CONSTANTS
    private static final int INSERTED = 1;
    private static final int REMOVED = 2;
    private static final int CHANGED = 3;
    /**
     * Values of the certificate-type column that pick the row's logo; any other value sets no
     * image on the icon view.
     */
    private static final int ENAC_CERTIFICATE = 1;
    private static final int CAT_CERTIFICATE = 2;
    /**
     * Values of the downloaded column: 1 means the certificate PDF was stored on the device.
     */
    private static final int PDF_DOWNLOADED = 1;
    private static final int PDF_NOT_DOWNLOADED = 0;
    /**
     * Local broadcast actions sent after a long-click delete; receivers must register for these
     * exact strings to refresh the interface.
     */
    private static final String ACTION_CERTIFICATE_DELETED =
            "com.calsator.catapp.services.action.CERTIFICATE_DELETED";
    private static final String ACTION_CERTIFICATE_NOT_DELETED =
            "com.calsator.catapp.services.action.CERTIFICATE_NOT_DELETED";
    private static final int ALL = -1;

    // VARIABLES
    private Cursor mCursor;
    /**
     * The hosting context cast to the selection callback; it stays null when the context does not
     * implement the interface, because the cast failure is only logged.
     */
    private OnCalibratedItemRecyclerviewSelected mCallback;
    private Context mContext;
    private DataSetObserver mDataSetObserver;
    /**
     * True while a cursor is set and has not reported invalidation; getItemId and both click
     * handlers do nothing while it is false.
     */
    private boolean mDataValid;
    /**
     * Index of the _id column in the current cursor, or -1 when there is no cursor.
     */
    private int mRowIdColumn;
    private SharedPreferences mSharedPreferences;
    /**
     * Both flags are read once here, so preference changes made later are not seen by this
     * adapter.
     */
    private Boolean mIsGuestUser;
    private Boolean mIsMulticompany;
    /**
     * Name of the registered company from the keys row with _id 1; stays null if that row is
     * absent or the query fails.
     */
    private String mCompany;

    public CalibrationRecyclerViewCursorAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
        mContext = context;
        mDataValid = mCursor != null;
        // getColumnIndex gives -1 for a missing _id column, while swapCursor uses
        // getColumnIndexOrThrow and fails instead.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new NotifyingDataSetObserver();
        // Check if the user is a guest for logo size
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing user id defaults to the empty string, so the user counts as a guest only when
        // the stored id equals the guest login string.
        mIsGuestUser = mSharedPreferences
                .getString(mContext.getString(R.string.user_id), "")
                .equals(mContext.getString(R.string.guest_login));
        // Check if multicompany is enabled
        mIsMulticompany = mSharedPreferences
                .getBoolean(mContext.getString(R.string.multi_company), false);
        if (mCursor != null) {
            // Registering here makes the cursor's change and invalidation events reach
            // NotifyingDataSetObserver from the first cursor on.
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
        try {
            mCallback = (OnCalibratedItemRecyclerviewSelected) context;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }
        // Get info about company registered
        String[] projection = {
                "company_name"};
        // Selects the keys row whose _id is 1.
        String[] selectionArgs = {String.valueOf(1)};
        try {
            // A null cursor from the provider makes getCount throw NullPointerException, which is
            // caught below and leaves mCompany null.
            Cursor cursorKeys = mContext.getContentResolver().query(
                    CalibrationProvider.CONTENT_URI_KEYS, // URI Content to query
                    projection, // Columns to return
                    "_id=?", // Columns for the "where" clause
                    selectionArgs, // Values for the "where" clause
                    null); // sort order

            // Only the first column of the first matching row is used.
            if (cursorKeys.getCount() > 0) {
                cursorKeys.moveToFirst();
                mCompany = cursorKeys.getString(0); // COMPANY_NAME
            }
            cursorKeys.close();
        } catch (SQLException | NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Moves the shared cursor to the position and returns its _id; gives 0 when data is invalid or
     * the position is outside the cursor.
     */
    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * Inflated without attaching to the parent, since RecyclerView attaches the item view itself.
     */
    @Override
    public CalibrationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate( R.layout.calibration_item_adapter_rv, parent, false);
        CalibrationViewHolder viewHolder = new CalibrationViewHolder(view);
        return viewHolder;
    }

    /**
     * Goes through swapCursor, so the previous cursor is left open and stays the caller's to
     * close.
     */
    public void setTaskCursor(Cursor cursor) {
        swapCursor(cursor);
        this.notifyDataSetChanged();
    }

    /**
     * A closed cursor makes the method return at once, and the recycled holder keeps whatever it
     * showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull CalibrationViewHolder holder, int position) {
        // Modify the data displayed on the screen
        // Get a local reference to the Cursor object and move cursor into the given position
        if (mCursor.isClosed()) return;

        // The position comes from RecyclerView and is below getItemCount, so the move result is
        // not checked.
        mCursor.moveToPosition(position);

        // The 'T' and 'Z' are quoted literals, so both formats use the default time zone and the
        // stored calendar day is shown unchanged, reordered as day-month-year.
        SimpleDateFormat fromSqlFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat toDisplayFormat = new SimpleDateFormat("dd-MM-yyyy");
        String issueDate;

        // Set custom font
        Typeface customFont =
                Typeface.createFromAsset(mContext.getAssets(), "fonts/din1451alt.ttf");

        // Load the contents of the row
        try {

            // Set the icon depending of the certificate type
            int certificateTypeId = mCursor.getInt(CalibrationDB.TYPE_CERTIFICATE_COL);
            // Logo chosen by the type column: 1 shows the ENAC lab logo, 2 the CAT ruler logo.
            if (certificateTypeId == ENAC_CERTIFICATE) {
                holder.certificateType.setImageResource(R.drawable.logo_enac_lab_cat);
            } else if (certificateTypeId == CAT_CERTIFICATE) {
                holder.certificateType.setImageResource(R.drawable.logo_cat_ruler);
            }

            // Check if pdf has been downloaded
            if (mCursor.getInt(CalibrationDB.CERTIFICATE_DOWNLOADED_COL) == PDF_DOWNLOADED) {
                // INVISIBLE in the other branch keeps the icon's space, so the text does not shift
                // between rows with and without a PDF.
                holder.certificateDownloaded.setImageResource(R.drawable.ic_action_viewpdf);
                holder.certificateDownloaded.setVisibility(View.VISIBLE);
            } else {
                holder.certificateDownloaded.setVisibility(View.INVISIBLE);
            }


            // Shown as the localized label, a space, then the certificate number.
            holder.certificateNumber.setText(
                    mContext.getString(R.string.certificate_number_adapter).concat(" ")
                            .concat(mCursor.getString(CalibrationDB.NUM_CERTIFICATE_COL)));
            // Set a custom font
            holder.certificateNumber.setTypeface(customFont);
            // Manufacturer and device model are joined with a single space.
            holder.device.setText(mCursor.getString(CalibrationDB.MANUFACTURER_COL).concat(" ").concat(mCursor.getString(CalibrationDB.DEVICE_COL)));
            // Set a custom font
            holder.device.setTypeface(customFont);
            holder.serialNumber.setText(mCursor.getString(CalibrationDB.SERIAL_NUMBER_COL));
            // Set a custom font
            holder.serialNumber.setTypeface(customFont);

            // Check if there is a Customer reference
            if (mCursor.getString(CalibrationDB.CUSTOMER_REF_COL).equals("")) {
                // Only the empty string hides the reference row, and the row keeps its space while
                // hidden.
                holder.customerRefRow.setVisibility(View.INVISIBLE);
            } else {
                holder.customerRefRow.setVisibility(View.VISIBLE);
                holder.customerReference
                        .setText(mContext.getString(R.string.your_reference).concat(" ")
                                .concat(mCursor.getString(CalibrationDB.CUSTOMER_REF_COL)));
                // Set a custom font
                holder.customerReference.setTypeface(customFont);
            }

            holder.deliveryNote.setText(
                    mContext.getString(R.string.delivery_note).concat(" ")
                            .concat(mCursor.getString(CalibrationDB.DELIV_NOTE_COL)));
            // Set a custom font
            holder.deliveryNote.setTypeface(customFont);

            // Three cases: guests never see the applicant; without multicompany the applicant is
            // hidden when it equals the registered company; otherwise it is shown. Each branch
            // sets visibility and padding because holders are recycled between rows.
            if (mIsGuestUser) {

                // GONE removes the row from the layout, so the icon gets extra padding to keep the
                // rows separated.
                holder.applicantRow.setVisibility(View.GONE);
                // Add padding to separate tablerows when there was the applicant tablerow
                holder.certificateType.setPadding(15,0,15,5);
            } else if (!mIsMulticompany && mCompany != null
                    && mCompany.equals(mCursor.getString(CalibrationDB.APPLICANT_COL))) {
                // If no multicompany enabled, the applicant is only shown when it is
                // not the registered company
                holder.applicantRow.setVisibility(View.GONE);
                // Add padding to separate tablerows when applicant tablerow is GONE
                holder.certificateType.setPadding(15,0,15,5);
            } else {
                // Text is set only in the branch that shows the row.
                holder.applicant.setText(mCursor.getString(CalibrationDB.APPLICANT_COL));
                // Set a custom font
                holder.applicant.setTypeface(customFont);
                holder.applicantRow.setVisibility(View.VISIBLE);
                // Add padding to separate tablerows when there was the applicant tablerow
                holder.certificateType.setPadding(0,0,0,5);
            }

            // The raw string from the database, later checked against the invalid-date marker
            // before parsing.
            issueDate = mCursor.getString(CalibrationDB.CERTIFICATE_ISSUE_COL);
            // Cleared first so a recycled holder shows no date when this row holds the
            // invalid-date marker or fails to parse.
            holder.issueDate.setText("");

            try {
                // If something went wrong and the certificate has
                // no date set, we set no date.
                if (!issueDate.equals(mContext.getString(R.string.invalid_date))) {
                    // The parse reads the pattern above; the display pattern then writes the day,
                    // month and year separated by dashes.
                    Date date = fromSqlFormat.parse(issueDate);
                    holder.issueDate.setText(toDisplayFormat.format(date));
                    // Set a custom font
                    holder.issueDate.setTypeface(customFont);
                }
            } catch (ParseException e) {
                // A parse failure is logged and leaves the date empty.
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        } catch (StaleDataException e) {
            // Thrown when the cursor is closed or deactivated during the bind; views already set
            // keep their values and the rest keep the holder's old content.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * With no cursor the list is empty, so onBindViewHolder is never called with a null cursor.
     */
    @Override
    public int getItemCount() {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }

    /**
     * Returns the live cursor, which the adapter still uses and owns.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Inner class, so each holder reads the adapter's current cursor, validity flag, callback and
     * preferences rather than copies of them.
     */
    public class CalibrationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public TextView certificateNumber;
        public TextView device;
        public TextView serialNumber;
        public TextView applicant;
        public TextView issueDate;
        public ImageView certificateType;
        public ImageView certificateDownloaded;
        public TableRow applicantRow;
        public TextView customerReference;
        public TextView deliveryNote;
        public TableRow customerRefRow;

        private String mItem;


        /**
         * The holder handles its own click and long click and looks up its child views once, for
         * reuse on every bind.
         */
        public CalibrationViewHolder(View v) {
            super(v);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            certificateNumber = v.findViewById(R.id.certificate_number_adapter);
            device = v.findViewById(R.id.device_adapter);
            serialNumber = v.findViewById(R.id.identification_adapter);
            applicant = v.findViewById(R.id.applicant_adapter);
            issueDate = v.findViewById(R.id.issue_date_adapter);
            certificateType = v.findViewById(R.id.certificate_type);
            certificateDownloaded = v.findViewById(R.id.pdf_downloaded);
            applicantRow = v.findViewById(R.id.applicant_row);
            customerReference = v.findViewById(R.id.ref_customer_adapter);
            deliveryNote = v.findViewById(R.id.delivery_note_adapter);
            customerRefRow = v.findViewById(R.id.delivery_note_row);
        }

        public void bindCursor(Cursor cursor) {
            Typeface.createFromAsset(mContext.getAssets(), "fonts/din1451alt.ttf");

        }

        /**
         * getAdapterPosition can be -1 while the layout is changing; moveToPosition(-1) returns
         * false, so such a click is ignored.
         */
        @Override
        public void onClick(View v) {

            // Avoid exceptions if cursor is invalid
            if (mDataValid && mCursor != null && mCursor.moveToPosition(this.getAdapterPosition())) {
                Log.d("CLICK_RV", "Click: " + mCursor.getInt(mRowIdColumn));
                // Passes the row's _id, not its list position, to the host.
                mCallback.onRVItemSelected(mCursor.getInt(mRowIdColumn));
            }
        }

        /**
         * Always returns true, consuming the long press so a plain click is not fired after it.
         */
        @Override
        public boolean onLongClick(View v) {
            // Avoid exceptions if cursor is invalid
            if (mDataValid && mCursor != null && mCursor.moveToPosition(this.getAdapterPosition())) {
                Log.d("LONG_CLICK_RV", "Long Click: " + mCursor.getInt(mRowIdColumn));
                // Launch the alert to ask if wants to delete the certificate
                // Update the value to say there is no certificate
                final int dbId = mCursor.getInt(mRowIdColumn);
                final int pdfDownloaded = mCursor.getInt(CalibrationDB.CERTIFICATE_DOWNLOADED_COL);
                // If the download path is private we set to private path. If it is public
                // we set to Documents.
                final File certificatesPath = mSharedPreferences.getBoolean(
                        mContext.getString(R.string.pref_download_path_pdf), false)
                        ? new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                        mContext.getString(R.string.certificates_directory))
                        : new File(mContext.getFilesDir(),
                        mContext.getString(R.string.certificates_directory));
                // The file name comes from the row, so the dialog appears only for rows whose
                // named file is on disk.
                final File certificateFullPath =
                        new File(certificatesPath, mCursor.getString(CalibrationDB.CERTIFICATE_FILENAME_COL));

                // Check if this item has attached a certificate
                if (certificateFullPath.exists()) {
                    // Launch the alert
                    AlertDialog.Builder  builder = new AlertDialog.Builder(mContext);

                    // Without an existing file no dialog is built and the long press has no
                    // visible effect.
                    builder.setTitle(mContext.getString(R.string.delete_certificate));
                    // The certificate number is read from the cursor now, while it still points at
                    // this row.
                    builder.setMessage(
                            mContext.getString(R.string.delete_certificate_message1)
                                    .concat(" ")
                                    .concat(mCursor.getString(CalibrationDB.NUM_CERTIFICATE_COL))
                                    .concat(" ")
                                    .concat(mContext.getString(R.string.delete_certificate_message2))
                    );

                    // Deletion runs only when the row's flag said downloaded when the long press
                    // happened; otherwise the yes button does nothing.
                    builder.setPositiveButton(mContext.getString(R.string.popup_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Delete the file or show an error message
                                    if (pdfDownloaded == PDF_DOWNLOADED) {
                                        // A failed delete sends the not-deleted broadcast and
                                        // leaves the database untouched.
                                        if (certificateFullPath.delete()) {

                                            // Update the GB used and Free on SharedPrefs
                                            FileManagerService.getSizeDirectory(mContext);

                                            // Change value of certificate
                                            ContentValues certificateDownloaded =
                                                    new ContentValues();

                                            // After a successful delete the file is gone, so
                                            // exists() is false and PDF_NOT_DOWNLOADED is stored.
                                            certificateDownloaded.put(
                                                    "downloaded_certificate",
                                                    certificateFullPath.exists() ? PDF_DOWNLOADED : PDF_NOT_DOWNLOADED);

                                            // Get a ContentResolver for accessing and modifying
                                            // data in providers
                                            ContentResolver contentResolver =
                                                    mContext.getContentResolver();

                                            try {
                                                // Updates only the row with the captured _id; the
                                                // deleted broadcast is sent only if the update does
                                                // not throw.
                                                contentResolver.update(CalibrationProvider.CONTENT_URI_DATA,
                                                        certificateDownloaded,
                                                        "_id='" +
                                                                dbId + "'", null);

                                                // Send a broadcast to update the interface
                                                Log.d("sender", "Broadcasting message");
                                                // The listening interface can refresh after this
                                                // broadcast.
                                                Intent intent = new Intent(ACTION_CERTIFICATE_DELETED);

                                                LocalBroadcastManager.getInstance(mContext)
                                                        .sendBroadcast(intent);
                                            } catch (SQLException e) {
                                                Crashlytics.logException(e);
                                            }

                                        } else {
                                            // Send a broadcast to update the interface
                                            Log.d("sender", "Broadcasting message");
                                            // Reports the failed delete so the interface can show
                                            // an error.
                                            Intent intent = new Intent(ACTION_CERTIFICATE_NOT_DELETED);
                                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                        }
                                    }
                                }
                            });

                    // Declining only closes the dialog; neither file nor database is touched.
                    builder.setNegativeButton(mContext.getString(R.string.popup_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do almost nothing, just quit the popup
                                }
                            });
                    // The builder uses the adapter's context, which must be able to host a dialog.
                    builder.show();
                }

            }
            // Returned whether or not a dialog was shown.
            return true;
        }
    }

    /**
     * Change the cursor used in the adapter. The previous cursor, if any,
     * is closed.
     */
    public void changeCursor(Cursor cursor) {
        // swapCursor returns null when the same cursor is passed again, so the cursor in use is
        // never closed here.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * changeCursor(Cursor), the returned old Cursor is <em>not</em>
     * closed.
     */
    public Cursor swapCursor(Cursor newCursor) {

        Log.wtf("RVCA", "SwapCursor");

        // Passing the current cursor changes nothing and does not notify.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            if (mDataSetObserver != null) {
                // Unregistering keeps the old cursor's later events from changing this adapter's
                // state.
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            }
        }
        mCursor = newCursor;
        if (newCursor != null) {
            if (mDataSetObserver != null) {
                newCursor.registerDataSetObserver(mDataSetObserver);
            }
            // The new cursor must have an _id column; without one this throws after mCursor and
            // the observer have already been switched.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            // With no cursor, getItemCount returns 0 and clicks are ignored.
            mRowIdColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        // The old cursor is returned still open; the caller owns it from here.
        return oldCursor;
    }

    /**
     * Filtering does nothing: the constraint is ignored, the current cursor and its count are
     * returned, and publishing only redraws the list.
     */
    @Override
    public Filter getFilter() {
        // As CursorAdapter's filter without a query provider: the current cursor stays
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = mCursor;
                results.count = getItemCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Receives the current cursor's events; onChanged marks the data valid again, onInvalidated
     * marks it invalid, and both redraw the list.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // While invalid, getItemCount still reports the cursor's count, but getItemId returns
            // 0 and clicks do nothing.
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
            //There is no notifyDataSetInvalidated() method in RecyclerView.Adapter
        }
    }

    /**
     * Must be implemented by the context given to the adapter; it receives the selected row's _id.
     */
    public interface OnCalibratedItemRecyclerviewSelected {
        void onRVItemSelected(int itemId);
    }

}
