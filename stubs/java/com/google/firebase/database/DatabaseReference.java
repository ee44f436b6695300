// Stand-in for Firebase Realtime Database: a location in the in-process tree kept by FirebaseDatabase; writes are
// applied at once and their listener calls posted to the main thread. No transactions, priorities or push ids.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(FirebaseDatabase.join(mPath, path));
    }

    public void setValue(Object value) {
        FirebaseDatabase.set(mPath, value);
        FirebaseDatabase.changed();
    }

    public void updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            FirebaseDatabase.set(FirebaseDatabase.join(mPath, entry.getKey()), entry.getValue());
        }
        FirebaseDatabase.changed();
    }
}
