// Stand-in for Firebase Realtime Database: a location, optionally filtered to one key by orderByKey().equalTo(key);
// its snapshot is the location's node holding only that child. Listeners are kept by FirebaseDatabase.
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final String mPath;
    final String mEqualTo;

    Query(String path, String equalTo) {
        mPath = path;
        mEqualTo = equalTo;
    }

    /**
     * orderByKey adds no ordering in this stub and returns a copy with the same path and filter,
     * unlike Firebase, which returns a query ordered by child key.
     */
    public Query orderByKey() {
        return new Query(mPath, mEqualTo);
    }

    /**
     * In this stub, equalTo always filters by child key, even without orderByKey, unlike Firebase,
     * where it filters on whichever ordering the query uses.
     */
    public Query equalTo(String key) {
        return new Query(mPath, key);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is kept in this process already
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(this, listener, true);
    }

    DataSnapshot snapshot() {
        Object value = FirebaseDatabase.copy(FirebaseDatabase.get(FirebaseDatabase.root, mPath));
        if (mEqualTo != null) {
            Map<String, Object> filtered = new TreeMap<>();
            if (value instanceof Map && ((Map<?, ?>) value).containsKey(mEqualTo)) {
                filtered.put(mEqualTo, ((Map<?, ?>) value).get(mEqualTo));
            }
            value = filtered.isEmpty() ? null : filtered;
        }
        return new DataSnapshot(mPath.substring(mPath.lastIndexOf('/') + 1), value);
    }

    boolean sameAs(Query other) {
        return mPath.equals(other.mPath) && Objects.equals(mEqualTo, other.mEqualTo);
    }
}
