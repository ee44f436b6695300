// Stand-in for Firebase Realtime Database: an error handed to onCancelled (the stand-in has no rules, so never raises one).
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public Exception toException() {
        return new Exception(mMessage);
    }
}
