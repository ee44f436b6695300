/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * reads two user preferences and any data payload. It then maps a known notification title key to
 * localized title and body strings, or passes an unknown title and its body through unchanged.
 * Messages with no notification payload or no title are only logged. sendNotification builds the
 * notification, which opens CATActivity when tapped.
 */
package com.calsator.catapp.services.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.calsator.catapp.R;
import com.calsator.catapp.activities.CATActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    private static final String TAG = FirebaseMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        boolean pushNotifications, pushRecalibrations;

        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both preferences default to true, so these messages show until the user turns them off;
        // they gate only the new-certificates and recalibration keys.
        pushNotifications = sharedPreferences.getBoolean(getString(R.string.pref_push_notifications), true);
        pushRecalibrations = sharedPreferences.getBoolean(getString(R.string.pref_push_notifications_recalibrations), true);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String messageTitle;
        String messageBody = "";

        // These stay empty strings when the message has no data payload.
        String manufacturer = "", device = "", serialNum = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Map<String, String> params = remoteMessage.getData();
            manufacturer = params.get("manufacturer");
            device = params.get("device");
            serialNum = params.get("serialNum");
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        //Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            String title = remoteMessage.getNotification().getTitle();

            if (title != null)
            {
                // The title carries a key rather than display text; register, reauthentication and
                // unknown titles are shown whatever the preferences say.
                switch (title)
                {
                    case "cat_app_register_success":
                    {
                        messageTitle = getString(R.string.cat_app_register_success_title);
                        messageBody = getString(R.string.cat_app_register_success_body);
                        break;
                    }
                    case "cat_app_register_failed":
                    {
                        messageTitle = getString(R.string.cat_app_register_failed_title);
                        messageBody = getString(R.string.cat_app_register_failed_body);
                        break;
                    }
                    case "cat_app_new_certificates":
                    {
                        // Returning here drops the message without any notification when the user
                        // has disabled push notifications.
                        if (pushNotifications)
                        {
                            messageTitle = getString(R.string.cat_app_new_certificates_title);
                            messageBody = getString(R.string.cat_app_new_certificates_body);
                        }
                        else
                            return;
                        break;
                    }
                    case "cat_app_recalibration":
                    {
                        if (pushRecalibrations)
                        {
                            messageTitle = getString(R.string.cat_app_recalibration_title);
                            // Appends the device details: manufacturer X, device Y and serial 42
                            // give the recalibration body followed by " X Y: 42".
                            messageBody = getString(R.string.cat_app_recalibration_body) +
                                    " " + manufacturer + " " + device + ": "+ serialNum;
                        }
                        else
                            return;
                        break;
                    }
                    case "cat_app_reauthentication":
                    {
                        messageTitle = getString(R.string.cat_app_reauthentication_title);
                        messageBody = getString(R.string.cat_app_reauthentication_body);
                        break;
                    }
                    default:
                    {
                        // Any other title is shown as sent, together with the payload's own body
                        // text.
                        messageTitle = title;
                        messageBody = remoteMessage.getNotification().getBody();
                        break;
                    }
                }

                sendNotification(messageTitle, messageBody);
            }
        }
    }

    /**
     * Posts a notification that is removed when tapped and plays the default notification sound.
     */
    private void sendNotification(String messageTitle, String messageBody)
    {
        //Create an intent which is activated when user opens the notification
        Intent intent = new Intent(this, CATActivity.class);
        // CLEAR_TOP brings an existing CATActivity forward by closing the activities above it in
        // its task, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; request code 0 is shared by every
        // notification posted here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        //Use the default notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Create the notification and set the parameters
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every notification uses id 0, so a new one replaces the previous one rather than adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
