// Stands in for ActiveAndroid's com.activeandroid.ActiveAndroid (library not served): initialisation,
// called once from the Application's onCreate.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Cache.initialize(context);
    }
}
