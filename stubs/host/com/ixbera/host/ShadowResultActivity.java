/*
 * Part of the device host: on Android, Activity.createPendingResult gives a PendingIntent whose send(context, code, data)
 * brings the activity onActivityResult(requestCode, code, data); under Robolectric it gives null. This shadow
 * (registered in src/test/resources/robolectric.properties) answers with a broadcast PendingIntent whose receiver
 * delivers that result to the activity.
 */
package com.ixbera.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

@Implements(Activity.class)
public class ShadowResultActivity extends ShadowActivity {

    private final Set<Integer> registered = new HashSet<>();

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        String action = "com.ixbera.host.RESULT." + System.identityHashCode(realActivity) + "." + requestCode;
        if (registered.add(requestCode))
            realActivity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    callOnActivityResult(requestCode, getResultCode(), result);
                }
            }, new IntentFilter(action));
        return PendingIntent.getBroadcast(realActivity, requestCode, new Intent(action).setPackage(realActivity.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }
}
