// Stands in for Twilio Voice's Call (the SDK works only on a device with Twilio's cloud): a call known
// by its sid; disconnect() reports onDisconnected(call, null) on the main looper.
package com.twilio.voice;

public class Call {

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final String sid;
    private final Listener listener;

    Call(String sid, Listener listener) {
        this.sid = sid;
        this.listener = listener;
    }

    public String getSid() {
        return sid;
    }

    public void disconnect() {
        Voice.post(() -> listener.onDisconnected(this, null));
    }
}
