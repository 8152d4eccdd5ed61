/*
 * Pairs a check and a request for each of three permissions: camera, storage and microphone. Each
 * check compares the current grant with PERMISSION_GRANTED. Each request asks for that single
 * permission under its own code. The answer arrives later through the activity's
 * onRequestPermissionsResult, not as a return value.
 */
package com.telvifen.apps.postexoma.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The request codes are the ones the activities' onRequestPermissionsResult dispatch on.
 */
public class PermissionsHelper {
    /**
     * The three values are distinct, so one result handler can tell the requests apart.
     */
    public static final int STORAGE_REQUEST_CODE = 10;
    public static final int CAMERA_REQUEST_CODE = 13;
    public static final int MICROPHONE_REQUEST_CODE = 16;

    public static boolean canAccessCamera(Activity activity) {
        return has(activity, Manifest.permission.CAMERA);
    }

    public static void askCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }

    public static boolean canAccessStorage(Activity activity) {
        return has(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void askStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    public static boolean canAccessMicrophone(Activity activity) {
        return has(activity, Manifest.permission.RECORD_AUDIO);
    }

    public static void askMicrophonePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST_CODE);
    }

    private static boolean has(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
