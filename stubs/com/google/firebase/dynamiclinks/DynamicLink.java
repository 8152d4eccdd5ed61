// Stands in for Firebase Dynamic Links' DynamicLink (the service has closed): the long link
// <domainUriPrefix>/?link=<encoded link>&apn=<Android package>&ibi=<iOS bundle id>, built locally.
package com.google.firebase.dynamiclinks;

import android.app.AppGlobals;
import android.net.Uri;

/**
 * Assembles a long link locally: the Builder collects the target link, domain prefix and Android
 * and iOS parameters, and buildDynamicLink joins them into one query string with each value
 * URI-encoded, while the Android parameters take the running application's package name.
 */
public class DynamicLink {

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            return new DynamicLink(Uri.parse(domainUriPrefix + "/?link=" + Uri.encode(link.toString())
                    + "&apn=" + Uri.encode(androidParameters.packageName)
                    + "&ibi=" + Uri.encode(iosParameters.bundleId)));
        }
    }

    public static class AndroidParameters {
        private final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        /** Parameters for this app: the package name is the application's. */
        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters(AppGlobals.getInitialApplication().getPackageName());
            }
        }
    }

    public static class IosParameters {
        private final String bundleId;

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
