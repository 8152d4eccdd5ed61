// Stands in for Twilio Voice's RegistrationListener (the SDK works only on a device with Twilio's
// cloud): outcome of Voice.register.
package com.twilio.voice;

public interface RegistrationListener {

    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
