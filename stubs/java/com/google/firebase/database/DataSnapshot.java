// Stand-in for Firebase Realtime Database: an immutable copy of the value at a key (Boolean, String, Long, Double or
// a Map of them, as Firebase gives them); no conversion to model classes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    public DataSnapshot child(String path) {
        Object value = FirebaseDatabase.get(mValue, path);
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
