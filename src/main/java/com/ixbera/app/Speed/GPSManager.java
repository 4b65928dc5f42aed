/*
 * Forwards raw GPS locations to one registered callback: startListening subscribes the shared
 * listener to the GPS provider, stopListening removes that same listener, and setGPSCallback can
 * be called before or after either.
 */
package com.ixbera.app.Speed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the GPS provider of LocationManager and hands every fix to the callback.
 * The caller must hold ACCESS_FINE_LOCATION, or startListening throws SecurityException.
 */
public class GPSManager {

    public interface GPSCallback {
        void onGPSUpdate(Location location);
    }

    /**
     * Null until setGPSCallback is called; locations that arrive while it is null are dropped.
     */
    private GPSCallback gpsCallback;

    /**
     * A single final listener instance, so removeUpdates matches the one passed to
     * requestLocationUpdates.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (gpsCallback != null) {
                gpsCallback.onGPSUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void startListening(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time of 0 and a minimum distance of 0 ask for every location the provider
        // reports, with no throttling.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    public void stopListening(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
    }

    public void setGPSCallback(GPSCallback gpsCallback) {
        this.gpsCallback = gpsCallback;
    }
}
