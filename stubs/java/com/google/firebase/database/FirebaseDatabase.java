// Stand-in for Firebase Realtime Database. Keeps one tree of values (nested maps of Boolean, String, Long) in
// this process, loaded from the resource /firebase.json ("database"). Value listeners are called when added and
// whenever the value under them changes; child listeners only get onChildChanged for a changed direct child. All
// calls are posted to the main thread, never made inside the write. No server, rules, offline cache or model mapping.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final class Registration {
        Query query;
        Object listener;
        boolean child;
        Object last;
    }

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static Map<String, Object> root;
    private static final List<Registration> registrations = new ArrayList<>();

    static {
        reset();
    }

    /** Test use: back to the starting tree of /firebase.json, with no listeners. */
    @SuppressWarnings("unchecked")
    public static void reset() {
        Map<?, ?> start = new Gson().fromJson(new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("/firebase.json"), StandardCharsets.UTF_8), Map.class);
        root = (Map<String, Object>) copy(start.get("database"));
        registrations.clear();
    }

    /** Test use: a copy of the value at a path ("users/key/approvedCAT"), null when there is none. */
    public static Object valueAt(String path) {
        return copy(get(root, path));
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(join("", path));
    }

    static String join(String path, String child) {
        String joined = path + "/" + child;
        return joined.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static void set(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        Object normalized = normalize(value);
        if (normalized == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], normalized);
        }
    }

    // Values as Firebase gives them back: whole numbers as Long
    private static Object normalize(Object value) {
        return value instanceof Integer ? (Object) ((Integer) value).longValue() : value;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    static void listen(Query query, Object listener, boolean child) {
        Registration registration = new Registration();
        registration.query = query;
        registration.listener = listener;
        registration.child = child;
        registrations.add(registration);
        dispatch(registration, true);
    }

    static void unlisten(Query query, Object listener, boolean child) {
        registrations.removeIf(r -> r.listener == listener && r.child == child && r.query.sameAs(query));
    }

    static void changed() {
        for (Registration registration : new ArrayList<>(registrations)) {
            dispatch(registration, false);
        }
    }

    // Compares what the registration saw last with the value now and posts the calls for the difference
    private static void dispatch(final Registration registration, boolean added) {
        final DataSnapshot now = registration.query.snapshot();
        final Object before = registration.last;
        registration.last = now.getValue();
        if (!registration.child) {
            if (added || !Objects.equals(before, now.getValue())) {
                post(registration, () -> ((ValueEventListener) registration.listener).onDataChange(now));
            }
            return;
        }
        // Child listeners hear of direct children that changed
        for (final DataSnapshot child : now.getChildren()) {
            Object old = get(before, child.getKey());
            if (old != null && !old.equals(child.getValue())) {
                post(registration, () -> ((ChildEventListener) registration.listener).onChildChanged(child, null));
            }
        }
    }

    private static void post(final Registration registration, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registrations.contains(registration)) {
                call.run();
            }
        });
    }
}
