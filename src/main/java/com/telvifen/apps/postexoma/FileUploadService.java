/*
 * Uploads an audio recording for an exercise as background work. Callers queue an intent through
 * enqueueWork, which passes job id 102; onHandleWork reads the exercise id, start time and file
 * path, logs the file size, starts saveRecording and blocks its worker thread until a callback
 * counts the latch down. The class also holds a MediaPlayer playback pair and helpers that send
 * status text as a local broadcast on the my.own.broadcast action.
 */
package com.telvifen.apps.postexoma;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvifen.apps.postexoma.network.ApiCall;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploadService extends JobIntentService {

    private static final String TAG = "FileUploadService";
    private static final String NOTIFICATION_CHANNEL_ID = "AudioCapture channel";
    /**
     * Fixed id passed with every intent queued through enqueueWork, so each upload is queued under
     * the same job.
     */
    private static final int JOB_ID = 102;
    private MediaPlayer player;

    public static void enqueueWork(Context context, Intent intent) {

        enqueueWork(context, FileUploadService.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    protected void onHandleWork(final Intent intent) {

        // Missing extras fall back to exercise id 0 and start time 0; only a missing path stops
        // the work.
        int exoId = intent.getIntExtra("exoId", 0);
        long startTime = intent.getLongExtra("startDate", 0);
        String filePath = intent.getStringExtra("mFilePath");

        if (filePath == null) {
            Log.e(TAG, "onHandleWork: Invalid file URI");
            return;
        }
        File file = new File(filePath);

        // Integer division gives whole kilobytes: 2,560,000 bytes log as 2500 Kb, and a file under
        // 1024 bytes or one that doesn't exist logs 0.
        int fileSizeKb = Integer.parseInt(String.valueOf(file.length() / 1024));
        Log.e(TAG, "recording file size: " + fileSizeKb + " Kb");

        // The outcome is only logged. These callbacks send no broadcast. The work waits for one of
        // them, as the job ends when onHandleWork returns; they run on the main thread.
        final CountDownLatch done = new CountDownLatch(1);
        ApiCall.saveRecording(exoId, startTime, file, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful() && response.body() != null) {

                    Log.e("FileUpload", "upload recording success response: " + response.body());
                } else {

                    Log.e("FileUpload", "upload recording unsuccess or body null");
                }
                done.countDown();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Log.e("FileUpload", "upload recording failure response: " + t.getMessage());
                done.countDown();
            }
        });
        try {
            // Blocks until onResponse or onFailure has counted down; an interrupt ends the wait
            // early, and the interrupt flag is restored before returning.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds a new player each time, prepares it synchronously and starts it; on completion
     * stopPlaying frees it. A prepare failure is only logged.
     */
    private void playRecording(String filePath) {

        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    stopPlaying();
                }
            });
            player.prepare();
            player.start();

        } catch (IOException e) {
            Log.e(MainActivity.class.getSimpleName() + ":playRecording()", "prepare() failed");
        }
    }

    private void stopPlaying() {

        // Releasing and nulling the field lets stopPlaying run twice without effect and makes the
        // next playRecording start from a new player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void onErrors(Throwable e) {

        sendBroadcastMessage("Error in file upload " + e.getMessage());
        Log.e(TAG, "onErrors: ", e);
    }

    private void onProgress(Double fraction) {

        // The fraction is scaled to a whole percent by truncation: 0.375 gives 37.
        sendBroadcastMessage("Uploading in progress... " + (int) (fraction * 100));
        Log.i(TAG, "onProgress: " + fraction);
    }

    private void onSuccess() {

        sendBroadcastMessage("File uploading successful ");
        Log.i(TAG, "onSuccess: File Uploaded");
    }

    /**
     * Sends a local broadcast carrying the given message.
     * @param message Message put in the "result" extra
     */

    public void sendBroadcastMessage(String message) {

        // Only receivers registered through LocalBroadcastManager for this action within the app
        // get it.
        Intent localIntent = new Intent("my.own.broadcast");
        localIntent.putExtra("result", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
