// Stand-in for Firebase Authentication: one account kept by the FirebaseAuth stand-in (email, password, 28-char uid,
// email verified, disabled). Mails are recorded by FirebaseAuth, not sent; there are no tokens or providers.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    String email;
    String password;
    String uid;
    boolean emailVerified;
    boolean disabled;

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        FirebaseAuth.sentMails.add("verifyEmail:" + email);
        return new Task<>(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        if (FirebaseAuth.accounts.containsKey(newEmail)) {
            return new Task<>(new Exception(FirebaseAuth.EMAIL_IN_USE));
        }
        FirebaseAuth.accounts.remove(email);
        email = newEmail;
        emailVerified = false;
        FirebaseAuth.accounts.put(email, this);
        return new Task<>(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email)) {
            return new Task<>(new Exception(FirebaseAuth.USER_NOT_FOUND));
        }
        return new Task<>(password.equals(credential.password) ? null : new Exception(FirebaseAuth.WRONG_PASSWORD));
    }
}
