// Stands in for Twilio Voice's ConnectOptions (the SDK works only on a device with Twilio's cloud):
// built from the access token and the params (e.g. "to") of an outgoing call, which the stand-in
// does not use.
package com.twilio.voice;

import java.util.Map;

public class ConnectOptions {

    public static class Builder {
        public Builder(String accessToken) {
        }

        public Builder params(Map<String, String> params) {
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions();
        }
    }
}
