/*
 * Exercises LoginFirebaseActivity's form, whose spinner picks sign in, register, reset password or
 * change email. The tests check field errors, toasts, the pending screen, values written to
 * FirebaseDatabase and the keys provider, and the move to CATActivity. Each test calls start()
 * first, drives the form through act(), and then idles or waits for the asynchronous Firebase and
 * lab-server work. The helpers read the results back from views, the latest toast, the default
 * shared preferences and the next started activity.
 */
package com.calsator.catapp.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.R;
import com.calsator.catapp.db.CalibrationProvider;
import com.calsator.catapp.services.FileManagerService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginFirebaseActivityTest extends AppTestBase {

    /**
     * These are the indexes of the entries in R.id.spinner_login_register; act() selects by index,
     * so they must follow the spinner's order.
     */
    private static final int SIGN_IN = 0, REGISTER = 1, RESET = 2, CHANGE_EMAIL = 3;

    /**
     * Set by start(), and every helper reads its views from it, so each test must call start()
     * before anything else.
     */
    private LoginFirebaseActivity activity;

    private LoginFirebaseActivity start() {
        // setup() takes the activity through resume; the idle after it lets posted main-looper
        // work finish before views are touched.
        activity = Robolectric.buildActivity(LoginFirebaseActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Picks the spinner entry, fills the fields given (null leaves one as it is) and taps the action button; no idling. */
    private void act(int action, String email, String password, String other) {
        ((Spinner) activity.findViewById(R.id.spinner_login_register)).setSelection(action);
        // Idling after the selection lets the spinner's selection callback run before text is set;
        // that callback is what shows the new-email field for CHANGE_EMAIL.
        idle();
        setText(R.id.field_email, email);
        setText(R.id.field_password, password);
        // The third field depends on the action: CHANGE_EMAIL fills the new-email field, and every
        // other action fills the repeat-password field. SIGN_IN and RESET pass null, so that field
        // is left alone.
        setText(action == CHANGE_EMAIL ? R.id.field_new_email : R.id.field_repeat_password, other);
        activity.findViewById(R.id.login_action_button).performClick();
    }

    /**
     * Because null skips the call, a field keeps what an earlier act() entered;
     * registerFormChecksShowTheirErrors relies on this to change one field at a time.
     */
    private void setText(int id, String text) {
        if (text != null) {
            ((EditText) activity.findViewById(id)).setText(text);
        }
    }

    /**
     * Returns null when the field has no error set, which is how a cleared error is checked.
     */
    private CharSequence error(int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * ShadowToast.getLatestToast() is null before any toast has been shown, so calling this
     * earlier throws; the text is read from the toast's view by R.id.text.
     */
    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * All three checks must hold: the pending text is visible with the given message, the sign-out
     * button is visible, and the email layout is gone.
     */
    private boolean pending(int message) {
        TextView pending = (TextView) activity.findViewById(R.id.register_is_pending);
        return pending.getVisibility() == View.VISIBLE && pending.getText().toString().equals(activity.getString(message))
                && activity.findViewById(R.id.sign_out_button).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.layout_email).getVisibility() == View.GONE;
    }

    /**
     * peek leaves the intent queued, so waitFor can poll this repeatedly and a later call sees the
     * same intent.
     */
    private boolean opensCat() {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(CATActivity.class.getName());
    }

    /**
     * Returns null when the key was never written, which the refusal test uses to show that no
     * user was stored.
     */
    private String pref(int key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(key), null);
    }

    @Test
    public void registerFormChecksShowTheirErrors() {
        start();
        // No wait follows these calls: the form checks run inside the click, so the errors are
        // already set when performClick returns.
        act(REGISTER, "", "Nueva2024x", "Nueva2024x");
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.field_email));
        // The null passwords keep the matching pair from the previous call, so only the email
        // format fails here.
        act(REGISTER, "nuevo@", null, null);
        assertEquals(activity.getString(R.string.error_invalid_email_format), error(R.id.field_email));
        // Now that the email is valid, its earlier error must be cleared, while the five-character
        // password fails the minimum length.
        act(REGISTER, "nuevo@empresa.example.com", "corta", "corta");
        assertNull(error(R.id.field_email));
        assertEquals(activity.getString(R.string.error_password_min_length), error(R.id.field_password));
        // The email is kept from the previous call; the two passwords now differ, so only the
        // confirmation error is expected.
        act(REGISTER, null, "Nueva2024x", "Otra2024xx");
        assertEquals(activity.getString(R.string.error_password_confirmation), error(R.id.field_repeat_password));
        // Registering with the guest login is refused with a toast rather than a field error, and
        // no Firebase user is created.
        act(REGISTER, activity.getString(R.string.guest_login), "Nueva2024x", "Nueva2024x");
        assertEquals(activity.getString(R.string.guest_login_register), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void registerMakesAccountAndShowsEmailSent() {
        start();
        act(REGISTER, "nuevo@empresa.example.com", "Nueva2024x", "Nueva2024x");
        // Registration finishes asynchronously, so the test waits for the email-sent screen
        // instead of asserting right after the click.
        waitFor("email sent screen", () -> pending(R.string.register_email_sent));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("nuevo@empresa.example.com", user.getEmail());
        // The test expects the account's node under users/ to be named "empresa-" followed by the
        // uid's characters at indexes 7 to 11. The four values checked below are the ones a new
        // registration writes there.
        String node = "users/empresa-" + user.getUid().substring(7, 12) + "/";
        assertEquals(false, FirebaseDatabase.valueAt(node + "approvedCAT"));
        assertEquals(user.getEmail(), FirebaseDatabase.valueAt(node + "email"));
        assertEquals(false, FirebaseDatabase.valueAt(node + "emailVerified"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), FirebaseDatabase.valueAt(node + "tokenMessaging"));
        // sentMails() records each mail as "kind:address"; this entry shows that a verification
        // mail went to the new address.
        assertTrue(FirebaseAuth.sentMails().contains("verifyEmail:nuevo@empresa.example.com"));
        // The first row of the keys table must hold the new account's email and uid.
        try (Cursor keys = activity.getContentResolver().query(CalibrationProvider.CONTENT_URI_KEYS,
                new String[]{"email", "uid"}, null, null, null)) {
            assertTrue(keys.moveToFirst());
            assertEquals(user.getEmail(), keys.getString(0));
            assertEquals(user.getUid(), keys.getString(1));
        }
        assertEquals(activity.getString(R.string.sign_out_button_caption_back),
                ((TextView) activity.findViewById(R.id.sign_out_button)).getText().toString());
    }

    @Test
    public void approvedCustomerSignsInAndCompaniesKeysAreStored() {
        start();
        // Signs in the approved customer with the second account's credentials.
        act(SIGN_IN, "compras@grupo.example.com", "Compras2024", null);
        // The approval is read after the sign-in: the "validation pending" screen comes first
        boolean sawPending = false;
        // runOneTask steps the main looper one task at a time so that the brief validation-pending
        // screen can be caught, whereas waitFor idles everything and could pass over it. The bound
        // of 50 tasks keeps the loop finite if the screen never shows.
        for (int i = 0; i < 50 && !sawPending; i++) {
            sawPending = pending(R.string.cat_validation_pending);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(sawPending);
        // CATActivity becoming the next started activity marks the end of the sign-in, after which
        // the stored keys are checked.
        waitFor("CATActivity", this::opensCat);
        // Sorting by _id returns the two company rows in insertion order: company 201 first, then
        // the row whose name is checked.
        try (Cursor keys = activity.getContentResolver().query(CalibrationProvider.CONTENT_URI_KEYS,
                new String[]{"company_id", "company_name", "velneo", "email"}, null, null, "_id")) {
            assertEquals(2, keys.getCount());
            keys.moveToFirst();
            assertEquals(201, keys.getInt(0));
            assertEquals("vln-201-1d6b7e35", keys.getString(2));
            keys.moveToNext();
            assertEquals("Sur Laboratorios S.L.", keys.getString(1));
            assertEquals("compras@grupo.example.com", keys.getString(3));
        }
        // The account also has to be stored as user_id, with multi_company set to true for this
        // two-company account.
        assertEquals("compras@grupo.example.com", pref(R.string.user_id));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.multi_company), false));
        // The messaging token is written on sign-in as well as on registration.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                FirebaseDatabase.valueAt("users/grupo-JTeKd/tokenMessaging"));
    }

    @Test
    public void pendingAccountMovesOnWhenApprovedThenLabServerRefusesIt() {
        start();
        act(SIGN_IN, "pendiente@taller.example.com", "Pendiente2024", null);
        waitFor("validation pending", () -> pending(R.string.cat_validation_pending));
        // The approval is written straight to the account's node while the pending screen is up;
        // the activity reacts without another tap.
        FirebaseDatabase.getInstance().getReference("users/taller-HF4vU/approvedCAT").setValue(true);
        // Approved, the lab's server is asked; it doesn't know this customer
        waitFor("login error", () -> error(R.id.field_password) != null);
        // The lab server's refusal appears as an error on the password field.
        assertEquals(activity.getString(R.string.error_login_failed), error(R.id.field_password).toString());
        // After the refusal, CATActivity is not opened and no user_id is stored.
        assertFalse(opensCat());
        assertNull(pref(R.string.user_id));
    }

    @Test
    public void unverifiedAccountGetsMailAndBackSignsOut() {
        // The account's state is set before start(), so the first sign-in attempt already sees it.
        FirebaseAuth.setAccountState("cliente@laboratorio.example.com", false, false);
        start();
        act(SIGN_IN, "cliente@laboratorio.example.com", "Cliente2024", null);
        waitFor("email sent screen", () -> pending(R.string.register_email_sent));
        assertTrue(FirebaseAuth.sentMails().contains("verifyEmail:cliente@laboratorio.example.com"));

        // Signing out from the pending screen must restore the whole form: email, password and
        // actions visible, with the pending text and the sign-out button hidden.
        activity.findViewById(R.id.sign_out_button).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_actions).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.register_is_pending).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());
    }

    @Test
    public void signInErrorsShowTheirMessages() {
        start();
        // Waiting for any toast is enough here because this test has shown none before.
        act(SIGN_IN, "nadie@empresa.example.com", "Nadie2024x", null);
        waitFor("unknown user", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_invalid_email), toast());
        // The earlier toast is still the latest, so this wait compares the toast's text rather
        // than checking for a toast at all.
        act(SIGN_IN, "cliente@laboratorio.example.com", "Otra2024xx", null);
        waitFor("wrong password", () -> toast().equals(activity.getString(R.string.error_invalid_password)));

        // The same account with both flags set to true must end in the user-disabled error.
        FirebaseAuth.setAccountState("cliente@laboratorio.example.com", true, true);
        act(SIGN_IN, "cliente@laboratorio.example.com", "Cliente2024", null);
        waitFor("disabled user", () -> toast().equals(activity.getString(R.string.error_user_disabled)));
        // A disabled account also starts FileManagerService with the DELETE_CERTIFICATES action;
        // the intent is only taken from the queue here, and the service is not run.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileManagerService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.calsator.catapp.services.action.DELETE_CERTIFICATES", service.getAction());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // No connection: the dialog offers the settings
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the dialog appears straight from the click, so no wait is
        // needed. Its positive button opens the system settings, and no user is signed in.
        act(SIGN_IN, "compras@grupo.example.com", "Compras2024", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void guestSwitchOpensDemoMode() {
        start();
        // The guest switch fills the email with the guest login and hides both the email and
        // password layouts, so act() with only nulls just taps the button.
        activity.findViewById(R.id.swLoginGuest).performClick();
        idle();
        assertEquals(activity.getString(R.string.guest_login), ((EditText) activity.findViewById(R.id.field_email)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_password).getVisibility());
        act(SIGN_IN, null, null, null);
        waitFor("CATActivity", this::opensCat);
        assertEquals(activity.getString(R.string.guest_login), pref(R.string.user_id));
    }

    @Test
    public void resetPasswordSendsMailButNotForGuest() {
        start();
        // The reset mail is checked right after the click, with no wait.
        act(RESET, "cliente@laboratorio.example.com", null, null);
        assertTrue(FirebaseAuth.sentMails().contains("passwordReset:cliente@laboratorio.example.com"));
        assertEquals(activity.getString(R.string.change_password_email_sent), toast());
        // The guest address only gets a toast, so exactly one mail is recorded.
        act(RESET, activity.getString(R.string.guest_login), null, null);
        assertEquals(activity.getString(R.string.guest_login_register), toast());
        assertEquals(1, FirebaseAuth.sentMails().size());
    }

    @Test
    public void changeEmailRewritesAccountAndShowsPending() {
        start();
        ((Spinner) activity.findViewById(R.id.spinner_login_register)).setSelection(CHANGE_EMAIL);
        // Selecting CHANGE_EMAIL and idling shows the new-email field, which is checked before
        // act() selects the entry again.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_new_email).getVisibility());
        act(CHANGE_EMAIL, "cliente@laboratorio.example.com", "Cliente2024", "nuevo@laboratorio.example.com");
        // The wait covers both the pending screen and the write to the email node, so that neither
        // is asserted before it has happened.
        waitFor("email sent screen", () -> pending(R.string.register_email_sent)
                && "nuevo@laboratorio.example.com".equals(FirebaseDatabase.valueAt("users/laboratorio-dKLzd/email")));
        assertEquals("nuevo@laboratorio.example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // After the change, approvedCAT and emailVerified are false again and CATActivity is not
        // opened.
        assertEquals(false, FirebaseDatabase.valueAt("users/laboratorio-dKLzd/approvedCAT"));
        assertEquals(false, FirebaseDatabase.valueAt("users/laboratorio-dKLzd/emailVerified"));
        assertFalse(opensCat());

        // A try that fails the form check leaves a later sign-in as it is
        activity.findViewById(R.id.sign_out_button).performClick();
        idle();
        // An empty new email fails with the required-field error on field_new_email.
        act(CHANGE_EMAIL, "compras@grupo.example.com", "Compras2024", "");
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.field_new_email));
        // No idle follows the switch click; act() idles after selecting SIGN_IN, and that idle
        // also runs the switch's posted work.
        activity.findViewById(R.id.swLoginGuest).performClick();
        act(SIGN_IN, null, null, null);
        waitFor("CATActivity", this::opensCat);
    }
}
