// Stands in for Firebase Realtime Database's DataSnapshot (Google's service, not reachable): the value
// at one path when an event was raised, with that path's last key. getValue() gives the plain value
// (String, Long, Double, Boolean, Map, List or null); getValue(Class) maps it onto an object with Gson.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }
}
