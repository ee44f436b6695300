// Stand-in for Firebase Authentication: the result type of a sign-in/registration Task (the app reads nothing from it).
package com.google.firebase.auth;

public interface AuthResult {
}
