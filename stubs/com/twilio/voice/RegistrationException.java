// Stands in for Twilio Voice's RegistrationException (the SDK works only on a device with Twilio's
// cloud): a (un)registration error with its numeric code.
package com.twilio.voice;

public class RegistrationException extends Exception {

    private final int errorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
