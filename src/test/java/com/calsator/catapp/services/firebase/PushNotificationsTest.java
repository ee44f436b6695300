/*
 * Robolectric tests that hand push messages to the app's FirebaseMessagingService as a
 * MESSAGING_EVENT intent, then read what it posted through the shadow NotificationManager. The
 * first test pushes each message type, identified by the title key. For each one it checks the
 * shown title and text, and that tapping opens CATActivity. The second test turns off two push
 * preferences and expects nothing to be posted.
 */
package com.calsator.catapp.services.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.activities.CATActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationsTest extends AppTestBase {

    /** Delivers a push message to the app's messaging service as Android does. */
    private static void push(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/cat");
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        // Extra arguments are taken as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // create() followed by startCommand(flags 0, startId 1) runs the service on the test
        // thread, so the notification is posted before push returns.
        Robolectric.buildService(FirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(bundle)).create().startCommand(0, 1);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void eachMessageTypePostsItsNotificationOpeningTheMainScreen() {
        // Each row holds the pushed title key, the expected title and the expected text. Only the
        // last row expects the pushed body back unchanged. The recalibration text is built from
        // the data pairs: "Mitutoyo" + "Calibre digital" + ": 500-196-30".
        String[][] cases = {
                {"cat_app_register_success", "Cuenta validada",
                        "El laboratorio ha validado su cuenta. Ya puede iniciar sesión."},
                {"cat_app_register_failed", "Registro rechazado",
                        "El laboratorio no ha validado su cuenta. Póngase en contacto con nosotros."},
                {"cat_app_new_certificates", "Nuevos certificados",
                        "Tiene nuevos certificados de calibración disponibles"},
                {"cat_app_recalibration", "Recalibración",
                        "Se acerca la fecha de recalibración de Mitutoyo Calibre digital: 500-196-30"},
                {"cat_app_reauthentication", "Inicio de sesión necesario",
                        "Vuelva a iniciar sesión para seguir usando la aplicación"},
                {"Mantenimiento", "Mantenimiento", "El servicio se interrumpirá el sábado"}};
        for (String[] c : cases) {
            push(c[0], "El servicio se interrumpirá el sábado",
                    "manufacturer", "Mitutoyo", "device", "Calibre digital", "serialNum", "500-196-30");
            // Every message type is expected to post under notification id 0.
            Notification notification = shadowOf(manager()).getNotification(0);
            assertEquals(c[0], c[1], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(c[0], c[2], notification.extras.getString(Notification.EXTRA_TEXT));
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(CATActivity.class.getName(), opens.getComponent().getClassName());
            // Clears the posted notification so the next case's id 0 lookup sees only its own
            // post.
            manager().cancelAll();
        }
    }

    @Test
    public void newCertificatesAndRecalibrationsRespectTheirSettings() {
        // commit() writes synchronously, so both settings are in place before the pushes below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_push_notifications", false)
                .putBoolean("pref_push_notifications_recalibrations", false).commit();
        push("cat_app_new_certificates", "");
        push("cat_app_recalibration", "", "manufacturer", "Mitutoyo", "device", "Calibre digital", "serialNum", "1");
        // Both types must be suppressed; any posted notification at all fails the test.
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }
}
