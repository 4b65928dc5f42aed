/*
 * Background service that keeps the latest device location and posts it to the server at a fixed
 * period. On start it builds and connects a Google API client when fine location is granted, or
 * always below API 23. onConnected then subscribes to fused location updates, and
 * onLocationChanged stores each fix in Latitude and Longitude. Separately, six seconds after start
 * the handler ha reads the user type and gap setting. callMethod then schedules a repeating
 * runnable on ha that calls updateGps once per gap. onDestroy clears every callback pending on ha
 * and releases the location client.
 */
package com.ixbera.app.BackServices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

@SuppressLint({"DefaultLocale", "SetTextI18n"})
public class UpdateGps extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        LocationListener
{
    // Last fix as decimal strings. Both are null until the first onLocationChanged, and updateGps
    // sends nothing while either is null.
    String Latitude, Longitude;
    private GoogleApiClient mGoogleApiClient;
    // Holds milliseconds once set, despite the name. It stays 0 until the delayed setup runs.
    int SEND_GPS_GAP_SECONDS = 0;
    // Created when the service object is constructed, so it posts to the main thread's looper.
    final android.os.Handler ha = new android.os.Handler();
    // The current repeating send task, kept so that a new schedule can cancel it.
    Runnable runnable;

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // Below API 23 the permission is granted at install, so no runtime check is made. On 23
        // and above without the permission, no client is built and no fix arrives. The periodic
        // sender still starts but skips every send.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                buildGoogleApiClient();
            }
        }
        else
        {
            buildGoogleApiClient();
        }

        // Read the update gap for the user type once the prefs are available, then start the periodic updates.
        // Posted on the field ha, so onDestroy also cancels it while it is still pending. Example: an
        // empty gap pref falls back to "60", giving 60 * 1000 = 60000 ms. A non-numeric pref throws
        // NumberFormatException here.
        ha.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Driver and Client each read their own gap key. Any other user type leaves the
                // repeating send unscheduled.
                if(new SharedPrefs(getApplicationContext()).getUserType().equals("Driver"))
                {
                    String Driver_Gps = new SharedPrefs(getApplicationContext()).getDataPage1("Driver_Gps_Update_Gap");
                    SEND_GPS_GAP_SECONDS = Integer.parseInt(Driver_Gps.equals("") ? "60" : Driver_Gps) * 1000;
                    callMethod();
                }

                if(new SharedPrefs(getApplicationContext()).getUserType().equals("Client"))
                {
                    String Passenger_Gps = new SharedPrefs(getApplicationContext()).getDataPage1("Passenger_Gps_Update_Gap");
                    SEND_GPS_GAP_SECONDS = Integer.parseInt(Passenger_Gps.equals("") ? "60" : Passenger_Gps) * 1000;
                    callMethod();
                }

                ha.removeCallbacks(this);
            }
        }, 6000);

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again and rebuilds the client and the schedule.
        return Service.START_STICKY;
    }

    // The first updateGps runs one gap after this call. Each run re-posts itself using the gap
    // value current at that moment. Example: a gap of 30000 ms gives sends at about 30 s, 60 s and
    // 90 s.
    public void callMethod()
    {
        // A later start command replaces the running schedule instead of adding a second one.
        if (runnable != null)
        {
            ha.removeCallbacks(runnable);
        }
        runnable = new Runnable()
        {
            public void run()
            {
                updateGps();
                ha.postDelayed(this, SEND_GPS_GAP_SECONDS);
            }
        };
        ha.postDelayed(runnable, SEND_GPS_GAP_SECONDS);
    }

    // Builds the request from the last stored fix and the stored user id, then posts it to the
    // UPDATE_GPS endpoint. The response is only logged.
    public void updateGps()
    {
        HashMap<String, String> update_Data = new HashMap<>();
        update_Data.put("Accesskey", Services.Accesskey);
        update_Data.put("Latitude", Latitude);
        update_Data.put("Longitude", Longitude);
        update_Data.put("User_Id", new SharedPrefs(getApplicationContext()).getUserId());

        // Log the request without the access key
        HashMap<String, String> logged_Data = new HashMap<>(update_Data);
        logged_Data.remove("Accesskey");
        Log.e("update_Data", logged_Data.toString() + "_");

        // Before the first fix both values are null, so this period's send is skipped, though the
        // map was already built and logged.
        if(Latitude != null && Longitude != null)
        {
            new AsyncTaskImage(getApplicationContext(), Services.UPDATE_GPS, update_Data, false, result ->
            {
                try
                {
                    Log.e("update_Res", result + "_");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the delayed setup if it is still pending, and the periodic runnable.
        ha.removeCallbacksAndMessages(null);
        // The client passed here is null if the permission was missing at start.
        Services.releaseLocation(mGoogleApiClient, this);
    }

    // Each call builds and connects a new client and overwrites the field with it.
    private synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        // Asks for a fix about every 100 ms at balanced power priority. Each fix only updates the
        // stored fields, which are sent at the slower gap.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Checked again because requestLocationUpdates needs the runtime permission. An exception
        // from the request is caught, and then no updates follow.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Relabels the fix's provider as GPS when the GPS provider is enabled, and as network
        // otherwise. If the check throws, GPS counts as disabled.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (gps_enabled)
        {
            location.setProvider(LocationManager.GPS_PROVIDER);
        }
        else
        {
            location.setProvider(LocationManager.NETWORK_PROVIDER);
        }

        Latitude = String.valueOf(location.getLatitude());
        Longitude = String.valueOf(location.getLongitude());
    }
}
