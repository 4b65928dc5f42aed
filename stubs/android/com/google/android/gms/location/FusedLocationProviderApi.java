// Stand-in for Google Play services: com.google.android.gms.location.FusedLocationProviderApi.
// Updates come from android.location.LocationManager's GPS provider; a fix the device already
// has is handed over at once, as the fused provider does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // The client is not checked for a connection, which Play services requires.
        LocationManager lm = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener gpsListener = listener::onLocationChanged;
        listeners.put(listener, gpsListener);
        // Only the interval reaches the GPS provider; priority and fastest interval, which Play
        // services honours, are dropped.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, gpsListener,
                Looper.getMainLooper());
        final Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.get(listener) == gpsListener) {
                    listener.onLocationChanged(last);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener gpsListener = listeners.remove(listener);
        if (gpsListener != null) {
            manager(client).removeUpdates(gpsListener);
        }
    }

    private LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
