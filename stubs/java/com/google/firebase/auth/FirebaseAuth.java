// Stand-in for Firebase Authentication (email/password only). Keeps accounts in this process, loaded from the
// resource /firebase.json ("accounts"); registration, sign-in/out with Firebase's own error messages, password-reset and
// verification mails (recorded in sentMails(), not sent) and auth-state listeners, called later on the main thread when
// added and on each sign-in/out. Nothing leaves the machine; no tokens, providers or persistence across processes.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    static final String USER_NOT_FOUND = "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String USER_DISABLED = "The user account has been disabled by an administrator.";
    static final String EMAIL_IN_USE = "The email address is already in use by another account.";

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Map<String, FirebaseUser> accounts = new HashMap<>();
    static final List<String> sentMails = new ArrayList<>();
    private static final List<AuthStateListener> listeners = new ArrayList<>();
    private static FirebaseUser currentUser;

    static {
        reset();
    }

    private static class StartingData {
        FirebaseUser[] accounts;
    }

    /** Test use: back to the starting accounts of /firebase.json, signed out, no mails, no listeners. */
    public static void reset() {
        StartingData data = new Gson().fromJson(new InputStreamReader(
                FirebaseAuth.class.getResourceAsStream("/firebase.json"), StandardCharsets.UTF_8), StartingData.class);
        accounts.clear();
        for (FirebaseUser user : data.accounts) {
            accounts.put(user.email, user);
        }
        sentMails.clear();
        listeners.clear();
        currentUser = null;
    }

    /** Test use: the mails "sent" so far, as "verifyEmail:<address>" or "passwordReset:<address>". */
    public static List<String> sentMails() {
        return new ArrayList<>(sentMails);
    }

    /** Test use: what an administrator or the user's mail client would change on an account. */
    public static void setAccountState(String email, boolean emailVerified, boolean disabled) {
        accounts.get(email).emailVerified = emailVerified;
        accounts.get(email).disabled = disabled;
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return new Task<>(new Exception(EMAIL_IN_USE));
        }
        FirebaseUser user = new FirebaseUser();
        user.email = email;
        user.password = password;
        user.uid = newUid();
        accounts.put(email, user);
        setCurrentUser(user);
        return new Task<>(null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return new Task<>(new Exception(USER_NOT_FOUND));
        }
        if (user.disabled) {
            return new Task<>(new Exception(USER_DISABLED));
        }
        if (!user.password.equals(password)) {
            return new Task<>(new Exception(WRONG_PASSWORD));
        }
        setCurrentUser(user);
        return new Task<>(null);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return new Task<>(new Exception(USER_NOT_FOUND));
        }
        sentMails.add("passwordReset:" + email);
        return new Task<>(null);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(chars.charAt(random.nextInt(chars.length())));
        }
        return uid.toString();
    }
}
