// Stands in for Firebase Realtime Database's ChildEventListener (Google's service, not reachable):
// told of the children at its path (each existing child on attach, then each added, changed or
// removed child). onChildMoved and onCancelled are never called by this in-process tree.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
