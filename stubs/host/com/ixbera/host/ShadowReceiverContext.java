/*
 * Part of the device host: on Android, registering a receiver again with an equal filter keeps the one registration it
 * has; under Robolectric each call adds another, so one broadcast reaches the receiver once per call. This shadow
 * (registered in src/test/resources/robolectric.properties) keeps one registration per receiver and filter.
 */
package com.ixbera.host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowReceiverContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (registered.broadcastReceiver == receiver && IntentFilter.filterEquals(registered.intentFilter, filter))
                return null;
        return super.registerReceiver(receiver, filter);
    }
}
