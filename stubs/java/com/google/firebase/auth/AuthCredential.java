// Stand-in for Firebase Authentication: an email/password credential, checked by FirebaseUser.reauthenticate.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
