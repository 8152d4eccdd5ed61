// Stands in for Firebase Realtime Database's FirebaseDatabase (Google's service, not reachable): one
// JSON-like tree held in this process. Values are stored plain (String, Long, Double, Boolean, List,
// Map with keys in sorted order); objects are turned into that form through Gson, so they are kept
// as their JSON tree. Every write, from any reference, is compared with the tree before it and the
// listeners whose path changed are told on the main looper. The tree lasts as long as the
// application (a new Application, as in each Robolectric test, starts an empty one).
package com.google.firebase.database;

import android.app.AppGlobals;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final Gson GSON = new Gson();

    /** "Before" value of a listener that was just attached: differs from every value. */
    private static final Object NONE = new Object();

    private static FirebaseDatabase instance;
    private static Application instanceApp;

    private Object root;
    private final List<Object[]> listeners = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = AppGlobals.getInitialApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseDatabase();
            instanceApp = app;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<>()).child(path);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return String.format(Locale.US, "-%012x%08x", lastPushTime, pushCount++);
    }

    synchronized void write(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, value);
        for (Object[] entry : listeners) {
            @SuppressWarnings("unchecked")
            List<String> at = (List<String>) entry[0];
            dispatch(at, entry[1], get(before, at), get(root, at));
        }
    }

    synchronized void listen(List<String> path, Object listener) {
        listeners.add(new Object[]{path, listener});
        dispatch(path, listener, NONE, get(root, path));
    }

    synchronized void unlisten(List<String> path, Object listener) {
        listeners.removeIf(entry -> entry[0].equals(path) && entry[1] == listener);
    }

    private static void dispatch(List<String> path, Object listener, Object before, Object after) {
        if (listener instanceof ValueEventListener) {
            if (!Objects.equals(before, after)) {
                DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), after);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            }
            return;
        }
        ChildEventListener childListener = (ChildEventListener) listener;
        Map<String, Object> old = children(before);
        Map<String, Object> now = children(after);
        String previous = null;
        for (Map.Entry<String, Object> child : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            Object was = old.get(child.getKey());
            String previousName = previous;
            if (was == null) {
                post(() -> childListener.onChildAdded(snapshot, previousName));
            } else if (!was.equals(child.getValue())) {
                post(() -> childListener.onChildChanged(snapshot, previousName));
            }
            previous = child.getKey();
        }
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!now.containsKey(child.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                post(() -> childListener.onChildRemoved(snapshot));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value set at path; maps left empty disappear, as in Firebase. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a value: its Gson JSON tree as plain Java values. */
    static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            Number number = primitive.getAsNumber();
            double d = number.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) number.longValue() : (Object) d;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toPlain(item));
            }
            return list;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            Object value = toPlain(entry.getValue());
            if (value != null) {
                map.put(entry.getKey(), value);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
