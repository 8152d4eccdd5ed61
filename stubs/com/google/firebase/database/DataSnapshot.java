// Stands in for Firebase Realtime Database's DataSnapshot (Google's service, not reachable): the value
// at one path when an event was raised. getValue() gives the plain value (String, Long, Double,
// Boolean, Map, List or null); getValue(Class) maps it onto an object with Gson.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }
}
