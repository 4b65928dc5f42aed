/*
 * Background service that, on each start command, reads four ride settings from shared preferences
 * and passes them as strings to a new FindSpeed. It holds at most one FindSpeed: the previous one
 * is destroyed before the next is made, and the current one is destroyed with the service. It
 * returns no binder, so it is driven only by start and stop calls.
 */
package com.ixbera.app.BackServices;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.Speed.FindSpeed;

@SuppressLint({"DefaultLocale", "SetTextI18n"})
public class RideUpdate extends Service {
    Context context;
    FindSpeed gps;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The four values are passed unchanged to FindSpeed in this order.
        String Max_Speed = new SharedPrefs(context).getRideData("max_speed");
        String Min_Speed = new SharedPrefs(context).getRideData("min_speed");
        String Accuracy_Limit = new SharedPrefs(context).getRideData("accuracy_limit");
        String Waiting_Mode = new SharedPrefs(context).getRideData("Waiting_Mode");
        // A new start replaces the running meter, so two never sample at once.
        if (gps != null) {
            gps.destroySpeed();
        }
        gps = new FindSpeed(context, Max_Speed, Min_Speed, Accuracy_Limit, Waiting_Mode);
        // With START_NOT_STICKY, a process killed by the system does not bring the service back
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the service is destroyed before any start command arrives.
        if (gps != null) {
            gps.destroySpeed();
        }
    }
}
