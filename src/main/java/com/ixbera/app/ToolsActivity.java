/*
 * Shows the driver's current position on a map, overlays pickup locations fetched from the server,
 * and lets the driver change trip mode and maximum radius through two spinners whose changes are
 * posted to the server. Setup runs as a chain: onCreate fills the hire spinner, which fills the
 * radius spinner, which loads the profile to preselect both. Once the map is ready and location
 * permission is held, a Play Services client connects, takes one location fix, places the driver
 * marker, then requests the pickup markers. The isFirst flag and the last-position fields keep
 * initial and programmatic spinner selections from being sent to the server.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class ToolsActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    GoogleMap mMap;
    /**
     * Holds the single driver marker so that a new fix can remove the old one instead of stacking
     * markers.
     */
    Marker driverMarker;
    GoogleApiClient mGoogleApiClient;
    SupportMapFragment mapFragment;
    Spinner spHire, spRadius;
    /**
     * Stays true while the profile request is pending, so selections made while the spinners are
     * filled and preselected are not posted as user changes.
     */
    boolean isFirst = true;
    /**
     * Last spinner position seen for each spinner; -1 means none yet. A selection is posted only
     * when it differs from this value.
     */
    int lastHire = -1, lastRadius = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);

        // BACK Button
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // MAP INIT

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The spinners must be looked up before setHire runs, because setHire and setRadius attach
        // adapters and listeners to them.
        spHire = findViewById(R.id.spHire);
        spRadius = findViewById(R.id.spRadius);
        // Starts the setHire → setRadius → getUserProfile chain, so the profile request is sent
        // only after both spinners have adapters to select into.
        setHire();

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // mMap is assigned before the client is built, so onLocationChanged can rely on it
                // being set when the first fix arrives.
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMaxZoomPreference(100);
                // From Android M on, permission is granted at run time, so the client is built
                // only if fine location is already granted; otherwise nothing is tracked on this
                // screen. Older versions grant it at install and build the client directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(ToolsActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        //Location Permission already granted
                        buildGoogleApiClient();
                    }
                } else {
                    buildGoogleApiClient();
                }
            }
        });

    }

    /**
     * Registers this activity for connection callbacks, so onConnected runs once connect()
     * succeeds and starts the location request.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        // Runs even when no client was built, in which case mGoogleApiClient is still null.
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Requests updates every 100 ms at balanced accuracy, but onLocationChanged removes the
        // request after the first fix, so in practice only one fix is used.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Permission is checked again here because requestLocationUpdates needs fine location to
        // be granted at the moment of the call.
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (status == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Labels the fix as GPS whatever provider produced it.
        location.setProvider(LocationManager.GPS_PROVIDER);
        LatLng driverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (driverMarker != null)
            driverMarker.remove();

        driverMarker = mMap.addMarker(new MarkerOptions()
                .position(driverLatLng)
                .draggable(false)
                .title("Your Current Location")
                .snippet(getAddressFromLatLng(driverLatLng))
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        // Keeps the user's zoom when it is already 15 or closer and raises it to 15 when it is
        // farther out; for example, a camera at zoom 10 animates to zoom 15, while one at 17 stays
        // at 17 and only recenters.
        if (mMap.getCameraPosition().zoom < 15) {
            //zoom to current position:
            float zoom = 15;
            CameraPosition cameraPosition = new CameraPosition.Builder().target(driverLatLng).zoom(zoom).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(driverLatLng).zoom(mMap.getCameraPosition().zoom).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Pickup markers are requested only after the driver marker exists; since updates stop
        // after this fix, they are normally added once.
        getHeatMap();

        // Only a single location fix is needed
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Reverse-geocodes one result into a single line. If the geocoder returns no addresses or
     * fails, the exception is caught and an empty snippet is returned.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            int maxLines = addresses.get(0).getMaxAddressLineIndex();
            if (maxLines == 0) {
                String address = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea()
                        + ", " + addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
                return address;
            } else {
                StringBuilder addressText = new StringBuilder();
                for (int i = 0; i <= maxLines; i++) {
                    String addressLine = addresses.get(0).getAddressLine(i);
                    addressText.append(addressLine);
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        addressText.append(", ");
                    }
                }
                return addressText.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Fills the trip-mode spinner, then calls setRadius so the radius spinner is built next.
     */
    private void setHire() {
        ArrayList<String> arrayList = new ArrayList<>();

        arrayList.add("Taxi");
        arrayList.add("Share");
        arrayList.add("Taxi + Share");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.sp_item, arrayList);

        spHire.setAdapter(adapter);

        spHire.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Posts only after the profile has loaded and the position has really changed;
                // lastHire is updated either way, so the initial selection fired by setAdapter is
                // recorded but not sent.
                boolean send = !isFirst && position != lastHire;
                lastHire = position;
                if (send) {
                    // Spinner positions 0, 1 and 2 map to Trip_Mode values "1", "2" and "3";
                    // getUserProfile uses the reverse mapping.
                    switch (position) {
                        case 0:
                            updateDriverHome("Trip_Mode", "1");
                            break;
                        case 1:
                            updateDriverHome("Trip_Mode", "2");
                            break;
                        case 2:
                            updateDriverHome("Trip_Mode", "3");
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Called here rather than from onCreate, which keeps the spinner setup and the profile
        // load in a fixed order.
        setRadius();

    }

    /**
     * Posts one driver setting, named by type, with its value and the stored user id; the response
     * is only parsed and logged, so the screen is not changed if the update fails.
     */
    public void updateDriverHome(String type, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Update_Type", type);
        params.put("Value", value);
        params.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.DRIVER_HOME_UPDATE, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jb = new JSONObject(response);
                            Log.e("res_Update", jb.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches pickup locations for the user and adds one cloud-pin marker per entry with the
     * address as snippet.
     */
    public void getHeatMap() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.HEAT_MAP, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jb = new JSONObject(response);
                            JSONArray ja = jb.getJSONArray("Pick_Array");
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                String pickLat = jo.getString("Pick_Latitude");
                                String pickLng = jo.getString("Pick_Longitude");
                                String pickAddress = jo.getString("Pick_Locations");
                                // Entries with an empty latitude or longitude are skipped. A value
                                // that is not a number throws, which ends the loop, so entries
                                // after it are not drawn.
                                if (!pickLat.equals("") && !pickLng.equals("")) {
                                    LatLng uLatLng = new LatLng(Double.valueOf(pickLat), Double.valueOf(pickLng));
                                    mMap.addMarker(new MarkerOptions()
                                            .position(uLatLng)
                                            .draggable(false)
                                            .title("Your Pick Location")
                                            .snippet(pickAddress)
                                            .icon(BitmapDescriptorFactory
                                                    .fromResource(R.drawable.ic_pin_cloud)));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds the entries "1 KM" to "100 KM", so position p stands for p + 1 km.
     */
    private void setRadius() {
        ArrayList<String> arrayList = new ArrayList<>();

        for (int i = 1; i <= 100; i++) {
            arrayList.add(i + " KM");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.sp_item, arrayList);

        spRadius.setAdapter(adapter);

        spRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                boolean send = !isFirst && position != lastRadius;
                lastRadius = position;
                if (send) {
                    String rad = arrayList.get(position);
                    // Strips everything but digits from the label, so position 24, "25 KM", sends
                    // "25".
                    String radius = rad.replaceAll("[^0-9]", "");

                    updateDriverHome("Max_Radius", radius);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Runs last in the setup chain, once both spinners have adapters and listeners.
        getUserProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom bar is rebuilt on every resume, with a new adapter and listener.
        setBottomLayout(this);
    }


    private void setBottomLayout(final Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        // Five columns, one for each of the five positions handled below.
        rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
        rvBottom.setNestedScrollingEnabled(false);

        BottomAdapterDriver bottomAdapter = new BottomAdapterDriver(context, 100);
        rvBottom.setAdapter(bottomAdapter);

        bottomAdapter.setListener(new BottomAdapterDriver.OnBottomListener() {
            @Override
            public void OnBottomClick(int position) {
                // Position 0 returns to DriverMainActivity as a new task, clearing the back stack,
                // and finishes this screen; the other positions open their screen on top of this
                // one.
                if (position == 0) {

                    Intent in = new Intent(context, DriverMainActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(in);
                    finish();
                } else if (position == 1) {
                    Intent in = new Intent(context, TripEarningActivity.class);
                    startActivity(in);
                } else if (position == 2) {
                    Intent in = new Intent(context, MessageActivity.class);
                    startActivity(in);
                } else if (position == 3) {
                    Intent in = new Intent(context, RatingActivity.class);
                    startActivity(in);
                } else if (position == 4) {
                    Intent in = new Intent(context, ScheduleTripActivity.class);
                    startActivity(in);
                }
            }
        });
    }

    public void getUserProfile() {
        // Set again here so the listener calls caused by the setSelection calls below are not
        // posted back.
        isFirst = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.USER_PROFILE, params, false,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jb = new JSONObject(response);
                            if (jb.getString("Status").equals("1")) {
                                JSONObject jo = jb.getJSONObject("User");
                                String Max_Radius = jo.getString("Max_Radius");
                                // Converts the stored radius to a spinner position; for example
                                // "25" selects position 24. A value that is not a number throws,
                                // skips the rest, including the trip mode, and goes to the finally
                                // block.
                                int radius = Integer.parseInt(Max_Radius);
                                spRadius.setSelection(radius - 1);
                                // Recording the new position at once means the listener call that
                                // setSelection may fire later sees no change and posts nothing.
                                lastRadius = spRadius.getSelectedItemPosition();

                                JSONObject jov = jb.getJSONObject("Vehicle");
                                String Trip_Mode = jov.getString("Trip_Mode");

                                // A Trip_Mode other than "1", "2" or "3" leaves the hire spinner
                                // unchanged, and lastHire then records whatever is already
                                // selected.
                                switch (Trip_Mode) {
                                    case "1":
                                        spHire.setSelection(0);
                                        break;
                                    case "2":
                                        spHire.setSelection(1);
                                        break;
                                    case "3":
                                        spHire.setSelection(2);
                                        break;
                                }
                                lastHire = spHire.getSelectedItemPosition();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared whether parsing succeeds or fails, so later user changes are
                            // always posted.
                            isFirst = false;
                        }
                    }
                });
    }
}
