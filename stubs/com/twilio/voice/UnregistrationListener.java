// Stands in for Twilio Voice's UnregistrationListener (the SDK works only on a device with Twilio's
// cloud): outcome of Voice.unregister.
package com.twilio.voice;

public interface UnregistrationListener {

    void onUnregistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
