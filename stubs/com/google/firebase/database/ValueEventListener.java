// Stands in for Firebase Realtime Database's ValueEventListener (Google's service, not reachable):
// told the value at its path on attach and after each change.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
