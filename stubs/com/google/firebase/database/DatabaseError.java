// Stands in for Firebase Realtime Database's DatabaseError (Google's service, not reachable). The
// in-process tree never cancels a listener, so no error is ever made; the type exists for the
// onCancelled signatures.
package com.google.firebase.database;

public final class DatabaseError {

    private DatabaseError() {
    }
}
