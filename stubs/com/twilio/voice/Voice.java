// Stands in for Twilio's Programmable Voice SDK entry point com.twilio.voice.Voice (the SDK works only
// on a device with Twilio's cloud). Nothing leaves the process: connect() gives a Call with a made
// sid that rings then connects, register/unregister succeed, and handleMessage() reads push data
// carrying these plain keys:
//   incoming call:   "voice_invite_from" = "client:<twilio id of the caller>", "voice_call_sid" = "<call sid>"
//   cancelled call:  "voice_cancel_from" = "client:<twilio id of the caller>", "voice_call_sid" = "<call sid>"
// (constants KEY_INVITE_FROM, KEY_CANCEL_FROM, KEY_CALL_SID). Any other map is not a Voice message.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public abstract class Voice {

    public static final String KEY_INVITE_FROM = "voice_invite_from";
    public static final String KEY_CANCEL_FROM = "voice_cancel_from";
    public static final String KEY_CALL_SID = "voice_call_sid";

    public enum RegistrationChannel {
        FCM
    }

    private Voice() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call("CA" + UUID.randomUUID().toString().replace("-", ""), listener);
        post(() -> listener.onRinging(call));
        post(() -> listener.onConnected(call));
        return call;
    }

    public static void register(String accessToken, RegistrationChannel channel, String registrationToken,
                                RegistrationListener listener) {
        post(() -> listener.onRegistered(accessToken, registrationToken));
    }

    public static void unregister(String accessToken, RegistrationChannel channel, String registrationToken,
                                  UnregistrationListener listener) {
        post(() -> listener.onUnregistered(accessToken, registrationToken));
    }

    /** Returns true and tells the listener when the data is an invite or a cancel, false otherwise. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String callSid = data.get(KEY_CALL_SID);
        if (callSid == null) {
            return false;
        }
        if (data.containsKey(KEY_INVITE_FROM)) {
            listener.onCallInvite(new CallInvite(data.get(KEY_INVITE_FROM), callSid));
            return true;
        }
        if (data.containsKey(KEY_CANCEL_FROM)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(), null);
            return true;
        }
        return false;
    }
}
