// Stand-in for Firebase: com.google.firebase.iid.FirebaseInstanceId. The push token is made on the
// device (a random UUID) and kept in SharedPreferences; a new token is handed to the app's messaging
// service's onNewToken.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app.getApplicationContext());
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public String getToken() {
        // One lock for every instance: the push fetcher and the app ask at once on a fresh install.
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
                FirebaseApp.startMessagingService(context, new Intent(FirebaseApp.MESSAGING_EVENT)
                        .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
            }
            return token;
        }
    }
}
