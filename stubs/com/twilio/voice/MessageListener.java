// Stands in for Twilio Voice's MessageListener (the SDK works only on a device with Twilio's cloud):
// what Voice.handleMessage found in the push data.
package com.twilio.voice;

public interface MessageListener {

    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
