// Stand-in for Firebase: com.google.firebase.FirebaseApp. Google's push service cannot be had here:
// initialising starts (once per process) a daemon thread that fetches this device's pushes from the
// stand-in server (GET <ixbera.server>push/<token>, every 2 s) and hands each one to the app's
// messaging service, as the Firebase client does.
package com.google.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class FirebaseApp {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String SERVER = System.getProperty("ixbera.server", "http://127.0.0.1:8080/");
    private static FirebaseApp instance;

    private volatile Context context;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Thread poller = new Thread(instance::pollPushes, "firebase-push");
            poller.setDaemon(true);
            poller.start();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Before initializeApp this gives null, unlike Firebase, which throws IllegalStateException
     * when the default app is not initialized in the process.
     */
    public static FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    private void pollPushes() {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            try {
                Thread.sleep(2000);
                String token = FirebaseInstanceId.getInstance(this).getToken();
                HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "push/" + token).openConnection();
                JSONArray messages;
                try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    messages = new JSONArray(s.hasNext() ? s.next() : "[]");
                }
                for (int i = 0; i < messages.length(); i++) {
                    final Intent intent = new Intent(MESSAGING_EVENT);
                    JSONObject message = messages.getJSONObject(i);
                    for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        intent.putExtra(key, message.getString(key));
                    }
                    main.post(() -> startMessagingService(context, intent));
                }
            } catch (Exception e) {
                Log.w("FirebaseApp", String.valueOf(e));
            }
        }
    }

    /** Starts the app's messaging service (the one declared for MESSAGING_EVENT) with the intent. */
    public static void startMessagingService(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
        if (services.isEmpty())
            return;
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        context.startService(intent);
    }
}
