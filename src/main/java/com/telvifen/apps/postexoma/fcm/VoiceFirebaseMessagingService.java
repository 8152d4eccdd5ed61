/*
 * Receives Firebase Cloud Messaging data messages and refreshed registration tokens. Each
 * non-empty data payload is first offered to the Twilio Voice SDK, and call invites and their
 * cancellations are forwarded as intents to IncomingCallNotificationService. Payloads the SDK
 * rejects become an ordinary notification that opens PopupActivity, but only when they carry both
 * a title and a description. A new token is uploaded through ApiCall and then announced inside the
 * app with a local broadcast.
 */
package com.telvifen.apps.postexoma.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvifen.apps.postexoma.IncomingCallNotificationService;
import com.telvifen.apps.postexoma.PopupActivity;
import com.telvifen.apps.postexoma.R;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoiceFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "VoiceFCMService";


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "Received onMessageReceived()");
        Log.e(TAG, "Bundle data: " + remoteMessage.getData());
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // Messages with an empty data map are ignored entirely, so nothing is shown or forwarded
        // for them.
        if (remoteMessage.getData().size() > 0) {
            /*
             * Check if message contains a data payload
             */
            boolean valid = Voice.handleMessage(this, remoteMessage.getData(), new MessageListener() {
                @Override
                public void onCallInvite(CallInvite callInvite) {
                    // The cast keeps only the low 32 bits of the millisecond clock. The id can
                    // therefore be negative, the same value recurs every 2^32 ms (about 49.7
                    // days), and two invites in the same millisecond share an id.
                    int notificationId = (int) System.currentTimeMillis();

                    handleInvite(callInvite, notificationId);
                }

                @Override
                public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException) {
                    handleCanceledCallInvite(cancelledCallInvite);
                }
            });

             if (!valid) {
                /*
                 * The message was not a valid Twilio Voice SDK payload
                 * so lets do our own handling
                 */
                Log.e(TAG, "The message was not a valid Twilio Voice SDK payload: " + remoteMessage.getData());

                 // Both keys must be present; a payload with only a title, or only a description,
                 // is logged and dropped.
                 if(remoteMessage.getData().get("title")!=null && remoteMessage.getData().get("description")!=null){
                     Log.e(TAG, "notifiaction shown");
                     createNotification(remoteMessage, 123);
                 }
            }
        }
    }


    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        // The refreshed token is uploaded before the in-app broadcast is sent. Both callbacks are
        // empty, so neither outcome changes any state here.
        ApiCall.saveFcmToken(refreshedToken, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

        // The broadcast carries no extras, so receivers registered for ACTION_FCM_TOKEN learn only
        // that the token changed, and only within this process.
        Intent intent = new Intent("ACTION_FCM_TOKEN");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    private void createNotification(RemoteMessage remoteMessage, int notificationId) {

        Intent popupIntent = new Intent(this, PopupActivity.class);
        // Title and description travel as extras, so PopupActivity receives the same text that the
        // notification shows.
        popupIntent.putExtra("title",remoteMessage.getData().get("title"));
        popupIntent.putExtra("description",remoteMessage.getData().get("description"));
        // A service has no activity task of its own, so NEW_TASK is required to start an activity
        // from here; CLEAR_TASK also empties any existing task the popup would join before it
        // starts.
        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Extras do not make intents distinct, so with request code 0 every message reuses one
        // PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with the newest title and
        // description.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                popupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"1234")
                        .setSmallIcon(R.drawable.logo_small)
                        .setContentTitle(remoteMessage.getData().get("title"))
                        .setContentText(remoteMessage.getData().get("description"))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating channel 1234 again on later messages does not change its importance. On
            // Android 8 and above this DEFAULT importance, not the builder's PRIORITY_HIGH,
            // decides how the notification interrupts.
            NotificationChannel channel = new NotificationChannel("1234",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // With the fixed id 1, each new notification from this method replaces the previous one
        // still on screen instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }

    private Notification buildNotification(String text, PendingIntent pendingIntent, String channelId) {

        return new Notification.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingIntent, true)
                .build();
    }

    private String createChannel(int importance) {
        String channelId = "notification-channel-high-importance";
        NotificationChannel callInviteChannel = new NotificationChannel(channelId,
                "Primary Voice Channel", NotificationManager.IMPORTANCE_HIGH);

        if (importance == NotificationManager.IMPORTANCE_LOW) {
            channelId = "notification-channel-low-importance";
            callInviteChannel = new NotificationChannel(channelId,
                    "Primary Voice Channel", NotificationManager.IMPORTANCE_LOW);
        }
        callInviteChannel.setLightColor(Color.GREEN);
        callInviteChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(callInviteChannel);

        return channelId;
    }

    /*
     * Send the IncomingCallNotification to the IncomingCallNotificationService
     */
    private void handleInvite(CallInvite callInvite, int notificationId) {
        // The invite goes as a Parcelable extra, with the ACTION_INCOMING_CALL action and the
        // clock-derived id; startService delivers it to the running service or creates one.
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);
        startService(intent);
    }

    /*
     * Send the CanceledCallInvite to the IncomingCallNotificationService
     */
    private void handleCanceledCallInvite(CancelledCallInvite cancelledCallInvite) {
        // A cancellation carries no notification id, only the cancelled invite, under the
        // ACTION_CANCEL_CALL action.
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_CANCEL_CALL");
        intent.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite);
        startService(intent);
    }
}
