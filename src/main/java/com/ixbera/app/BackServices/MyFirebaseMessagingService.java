/*
 * Each data push produces two effects, in this order: a broadcast limited to this app's package,
 * then a system notification. Both carry the Type and Id values read from the payload. The
 * notification's tap intent leaves msg out, so only the broadcast and the notification text carry
 * it. A static counter gives each notification its own id and its own pending-intent request code.
 */
package com.ixbera.app.BackServices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbera.app.R;
import com.ixbera.app.SplashActivity;

import java.util.Map;

/**
 * Receives the server's pushes ({Type, Id, msg}). Each one is broadcast as "messageBrodCast" to the
 * open screens, which register for it with registerReceiver, and is posted as a notification that
 * opens SplashActivity with Type and Id.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The same id is passed to createNotificationChannel and to every builder; on Android O and
     * later the two must match for the notification to be posted.
     */
    private static final String CHANNEL_ID = "ixbera_messages";
    /**
     * Incremented before each notification, so the first one gets 1. Because it is static it
     * counts across service instances within the process, and it starts again from 0 when the
     * process restarts.
     */
    static int nId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A missing key gives null, and that null is passed through unchanged to both the
        // broadcast and the notification.
        Map<String, String> data = remoteMessage.getData();
        String Type = data.get("Type");
        String Id = data.get("Id");
        String msg = data.get("msg");
        Log.e("push", data.toString());

        Intent broadcast = new Intent("messageBrodCast");
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("Type", Type);
        broadcast.putExtra("Id", Id);
        broadcast.putExtra("msg", msg);
        sendBroadcast(broadcast);

        sendNotification(Type, Id, msg);
    }

    private void sendNotification(String Type, String Id, String msg) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a manager, no notification is posted, but the broadcast has already been sent.
        if (manager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every push; creating a channel that already exists under the same id is
            // allowed by the platform.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }

        nId++;
        Intent i = new Intent(this, SplashActivity.class);
        // A tap starts SplashActivity in a new task, or clears the activities above an instance
        // that is already running.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("Type", Type);
        i.putExtra("Id", Id);
        // The request code differs for each push, so FLAG_UPDATE_CURRENT cannot overwrite the Type
        // and Id extras of an earlier notification that is still shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nId, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        manager.notify(nId, mBuilder.build());
    }
}
