// Stand-in for Google Play services Tasks: the Firebase stand-ins do their work at once and hand back a completed
// Task; its listeners are called later on the main thread (posted to the main looper), as Play services does.
// No executors, continuations or activity-scoped removal.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final Exception mException;

    /** A completed task: successful when exception is null. */
    public Task(Exception exception) {
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
