package com.telvifen.apps.postexoma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.twilio.voice.CallInvite;

/**
 * Links Twilio call invites to CallStudentActivity. An incoming invite posts a notification under
 * its id and brings the call screen up; accept hands the invite back to the screen, which accepts
 * it; reject refuses the invite; a cancel closes the screen through a local broadcast.
 */
public class IncomingCallNotificationService extends Service {

    private static final String CHANNEL_ID = "incoming_call";

    /** Reject and cancel intents carry no id, so they remove the last incoming call notification. */
    private static int lastNotificationId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
        int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", lastNotificationId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        switch (intent.getAction()) {
            case "ACTION_INCOMING_CALL":
                lastNotificationId = notificationId;
                showNotification(notificationManager, callInvite, notificationId);
                startActivity(callIntent("ACTION_INCOMING_CALL", callInvite, notificationId));
                break;
            case "ACTION_ACCEPT":
                notificationManager.cancel(notificationId);
                startActivity(callIntent("ACTION_ACCEPT", callInvite, notificationId));
                break;
            case "ACTION_REJECT":
                callInvite.reject(this);
                notificationManager.cancel(notificationId);
                break;
            case "ACTION_CANCEL_CALL":
                notificationManager.cancel(notificationId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_CANCEL_CALL"));
                break;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * SINGLE_TOP makes a call screen already on top receive the intent in onNewIntent instead of a
     * second screen being created.
     */
    private Intent callIntent(String action, CallInvite callInvite, int notificationId) {
        Intent intent = new Intent(this, CallStudentActivity.class);
        intent.setAction(action);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void showNotification(NotificationManager notificationManager, CallInvite callInvite, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.incoming_call), NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                callIntent("ACTION_INCOMING_CALL_NOTIFICATION", callInvite, notificationId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(getString(R.string.incoming_call))
                .setContentText(getString(R.string.incoming_call_from))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
