// Stands in for Firebase Instance ID's InstanceIdResult (the real token comes from Google's servers):
// the result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
