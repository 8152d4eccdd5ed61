// Stands in for Firebase Realtime Database's DatabaseReference (Google's service, not reachable): a
// path in FirebaseDatabase's in-process tree. Writes return a Task completed on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Names one path in FirebaseDatabase's in-process tree and hands it writes and listeners. child()
 * drops empty segments but, unlike Firebase, rejects no key characters such as '.', '#' or '$'.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child under a new key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public Task<Void> setValue(Object value) {
        database.write(path, FirebaseDatabase.toPlain(FirebaseDatabase.GSON.toJsonTree(value)));
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseDatabase.post(() -> done.setResult(null));
        return done.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
