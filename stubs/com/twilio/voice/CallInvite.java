// Stands in for Twilio Voice's CallInvite (the SDK works only on a device with Twilio's cloud): an
// incoming call, from "client:<id>" with its call sid, that travels in intents (Parcelable).
// accept() gives a Call with the same sid that reports onConnected on the main looper.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {

    private final String from;
    private final String callSid;

    CallInvite(String from, String callSid) {
        this.from = from;
        this.callSid = callSid;
    }

    public String getFrom() {
        return from;
    }

    public Call accept(Context context, Call.Listener listener) {
        Call call = new Call(callSid, listener);
        Voice.post(() -> listener.onConnected(call));
        return call;
    }

    public void reject(Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(callSid);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString());
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
