// Stand-in for Firebase: com.google.firebase.messaging.FirebaseMessagingService. FirebaseApp's push
// fetcher starts the app's subclass with each message's data as string extras; they come back here
// as a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_NEW_TOKEN)) {
            onNewToken(extras.getString(EXTRA_NEW_TOKEN));
        } else if (extras != null) {
            // Every extra goes into the data map here, while Firebase's getData leaves out its own
            // reserved keys such as from and collapse_key.
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet())
                data.put(key, extras.getString(key));
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
