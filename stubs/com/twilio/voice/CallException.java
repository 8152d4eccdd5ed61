// Stands in for Twilio Voice's CallException (the SDK works only on a device with Twilio's cloud): a
// call error with its numeric code.
package com.twilio.voice;

public class CallException extends Exception {

    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
