// Stand-in for Crashlytics (Fabric crash reporting): logException only writes the throwable to the log; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
