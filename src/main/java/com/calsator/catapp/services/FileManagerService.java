/*
 * Moves, deletes and measures the certificate files kept in a certificates folder. That folder
 * sits either in internal app storage or in the app's external Documents folder, and the
 * pref_download_path_pdf preference chooses which (true selects external). Callers use the static
 * starters, which send an Intent with an action to this IntentService. onHandleIntent then runs
 * the matching handler on the service's worker thread, one request at a time. Handlers report
 * their outcome through LocalBroadcastManager broadcasts. The preferences field is filled in
 * onCreate, before any intent is handled.
 */
package com.calsator.catapp.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.calsator.catapp.R;
import com.calsator.catapp.db.CalibrationProvider;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManagerService extends IntentService
{
    private SharedPreferences sharedPreferences;

    /**
     * The move and size actions are also the actions of their result broadcasts; DATA_DELETED is
     * used only as the broadcast action for delete results.
     */
    private static final String ACTION_MOVE_CERTIFICATES = "com.calsator.catapp.services.action.MOVE_CERTIFICATES";
    private static final String ACTION_DELETE_ALL_CERTIFICATES = "com.calsator.catapp.services.action.DELETE_CERTIFICATES";
    private static final String ACTION_DATA_SIZE = "com.calsator.catapp.services.action.DATA_SIZE";
    private static final String ACTION_DATA_DELETED = "com.calsator.catapp.services.action.DATA_DELETED";

    public FileManagerService()
    {
        super("FileManagerService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    /**
     * The outcome arrives as an ACTION_MOVE_CERTIFICATES broadcast, sent only when the source
     * folder held files.
     */
    public static void moveCertificates(Context context)
    {
        Intent intent = new Intent(context, FileManagerService.class);
        intent.setAction(ACTION_MOVE_CERTIFICATES);
        context.startService(intent);
    }

    /**
     * Results arrive as an ACTION_DATA_DELETED broadcast.
     */
    public static void deleteCertificates(Context context)
    {
        Intent intent = new Intent(context, FileManagerService.class);
        intent.setAction(ACTION_DELETE_ALL_CERTIFICATES);
        context.startService(intent);
    }

    /**
     * Returns nothing directly; the total byte size comes back in the CERTIFICATES_SIZE extra of
     * an ACTION_DATA_SIZE broadcast.
     */
    public static void getSizeDirectory(Context context)
    {
        Intent intent = new Intent(context, FileManagerService.class);
        intent.setAction(ACTION_DATA_SIZE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or an unknown action does nothing and sends no broadcast.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_MOVE_CERTIFICATES.equals(action))
                handleMoveCertificates();
            else if (ACTION_DELETE_ALL_CERTIFICATES.equals(action))
                handleDeleteCertificates();
            else if (ACTION_DATA_SIZE.equals(action))
                handleSizeDirectory();
        }
    }

    private void handleMoveCertificates()
    {
        InputStream in = null;
        OutputStream out = null;
        File filesDir;
        File sdDir;

        // filesDir is the source directory, sdDir the destination
        if (sharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false))
        {
            // When the preference is true, files go from internal storage to external Documents,
            // the folder getCertificatesDir then reports; the else branch moves them back.
            filesDir = new File(getBaseContext().getFilesDir(), getString(R.string.certificates_directory));
            sdDir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
        }
        else
        {
            filesDir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
            sdDir = new File(getBaseContext().getFilesDir(), getString(R.string.certificates_directory));
        }

        // Nothing is broadcast when the source folder is absent or empty.
        if (filesDir.exists())
        {
            String[] children = filesDir.list();

            if (children.length > 0)
            {
                for (String child : children)
                {
                    try
                    {
                        if (!sdDir.exists())
                            sdDir.mkdirs();

                        in = new FileInputStream(filesDir + "/" + child);
                        out = new FileOutputStream(sdDir + "/" + child);

                        byte[] buffer = new byte[1024];
                        int read;

                        // read returns -1 at end of file, and only the bytes read are written, so
                        // a short last chunk is copied exactly; a 2500-byte file goes as 1024,
                        // 1024 and 452 bytes.
                        while ((read = in.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, read);
                        }

                        in.close();
                        out.flush();
                        out.close();

                        // The source is removed only after its copy finished without an
                        // IOException, so a failed copy leaves the original in place.
                        File myChild = new File(filesDir, child);
                        boolean deleted = myChild.delete();
                        Log.d("TAG", "Resultado cer. " + deleted);
                    }
                    catch (IOException e)
                    {
                        // A failed file is logged and skipped, and the loop goes on to the next
                        // child.
                        Crashlytics.logException(e);
                        try
                        {
                            if (in != null)
                                in.close();
                            if (out != null)
                                out.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }

                Intent intent = new Intent(ACTION_MOVE_CERTIFICATES);
                intent.putExtra("IS_EXTERNAL_STORAGE", sharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false));
                // Counts what is left in the source after the loop: 0 when every file moved,
                // otherwise the number that failed to copy or delete.
                intent.putExtra("DIR_FILES", filesDir.list().length);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    private void handleDeleteCertificates()
    {
        File certificatesDir = getCertificatesDir();

        String[] children = certificatesDir.list();

        // File.list returns null when the folder does not exist, and then no DATA_DELETED
        // broadcast is sent.
        if (children != null)
        {
            for (String child : children)
            {
                // Only files actually removed are cleared in the provider, so a file that failed
                // to delete stays marked as downloaded.
                boolean result = new File(certificatesDir, child).delete();
                if (result)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("downloaded_certificate", 0);

                    String selectionClause = "certificate_filename=?";

                    // Every data row whose certificate_filename equals the deleted name gets
                    // downloaded_certificate set to 0.
                    getBaseContext().getContentResolver().update(CalibrationProvider.CONTENT_URI_DATA, cv, selectionClause, new String[]{child});
                }
            }

            // File.delete succeeds only on an empty folder, so DIR_DELETED is false if any child
            // could not be removed.
            boolean result = certificatesDir.delete();

            Intent intent = new Intent(ACTION_DATA_DELETED);
            intent.putExtra("DIR_DELETED", result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void handleSizeDirectory()
    {
        File certificatesDir;
        if (sharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false))
            certificatesDir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
        else
            certificatesDir = new File(getBaseContext().getFilesDir(), getString(R.string.certificates_directory));

        long dataSize = 0;
        if (certificatesDir.exists())
        {
            File[] files = certificatesDir.listFiles();
            // Only top-level regular files count, so subfolders add nothing; files of 1000 and
            // 2500 bytes give 3500.
            for (File f : files)
            {
                if (f.isFile())
                    dataSize += f.length();
            }
        }

        // Sent even when the folder is missing, carrying a size of 0.
        Intent intent = new Intent(ACTION_DATA_SIZE);
        intent.putExtra("CERTIFICATES_SIZE", dataSize);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Picks the folder inside external Documents when pref_download_path_pdf is true, else inside
     * internal files storage; the folder may not exist yet.
     */
    private File getCertificatesDir()
    {
        File certificatesDir;

        if (sharedPreferences.getBoolean(getString(R.string.pref_download_path_pdf), false))
            certificatesDir = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.certificates_directory));
        else
            certificatesDir = new File(getBaseContext().getFilesDir(), getString(R.string.certificates_directory));

        return certificatesDir;
    }
}
