/*
 * Routes messages to Log.e under the tag PaintView.
 */
package com.telvifen.apps.postexoma.paint;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "PaintView";

    public static void d(String msg) {
        Log.e(TAG, msg);
    }
}
