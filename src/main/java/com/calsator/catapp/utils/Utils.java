package com.calsator.catapp.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calsator.catapp.R;
import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils
{
    //Method to check connectivity
    public static boolean isOnline(Context mContext)
    {
        //Create a ConnectivityManager object
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Retrieve the object corresponding to the current active system service connection
        NetworkInfo info = connManager.getActiveNetworkInfo();

        //Determine whether you have active network connection
        return info != null && info.isConnected();
    }

    //Method to check connectivity through Wi-Fi
    public static boolean isWifiConnected(Context mContext)
    {
        boolean isWifi;

        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connManager.getActiveNetworkInfo();
        isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

        return isWifi;
    }

    public static String getHardwareData()
    {
        //Build a string with hardware info
        String buildParams = Build.MANUFACTURER +
                Build.DEVICE +
                Build.BRAND +
                Build.HARDWARE +
                Build.BOARD +
                "android_id";

        byte[] digestedBytes = new byte[0];
        try
        {
            //Returns a MessageDigest object that implements the SHA-256 algorithm
            MessageDigest digest;
            digest = MessageDigest.getInstance("SHA-256");
            //Update the digest using the provided data param
            digest.update(buildParams.getBytes());
            //Retrieves the hash value
            digestedBytes = digest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            Crashlytics.logException(e);
        }

        //Return a Base64 String using SDK classes
        return Base64.encodeToString(digestedBytes, Base64.DEFAULT);
    }

    //Static method to check storage mounted as read/write
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;

        return false;
    }

    //Static method to check storage mounted as read/write or read-only
    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;

        return false;
    }

    public static void showToast(final Activity activity, String message)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.custom_toast_container));
        final TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        // A toast is shown from the main thread (the NFC tag reader calls this from its background task)
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = new Toast(activity);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    public static String currentVersion()
    {
        String versionCode = "Unsupported";
        double currentVersion = Double.parseDouble(Build.VERSION.RELEASE.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1"));

        if (currentVersion >= 4.1 && currentVersion < 4.4)
            versionCode = "Jelly Bean";
        else if (currentVersion < 5.0)
            versionCode = "Kit Kat";
        else if (currentVersion < 6.0)
            versionCode = "Lollipop";
        else if (currentVersion < 7.0)
            versionCode = "Marshmallow";
        else if (currentVersion < 8.0)
            versionCode = "Nougat";

        versionCode += " v" + currentVersion + ", API Level: " + Build.VERSION.SDK_INT;

        return versionCode;
    }
}
