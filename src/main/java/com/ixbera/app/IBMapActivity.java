/*
 * Lets the user pick a named location on a map and returns it to the caller as Name, latLng and
 * Addr result extras. The point can be chosen by tapping the map, dragging the marker, using the
 * current-location button or searching with Places autocomplete. All of these go through
 * addMarker, which owns pickLatLng and the single pickMarker. The location client is built only
 * after the map is ready and permission is held. The first location fix either places the marker
 * or redraws the prefilled one, then updates stop. Types "IB1" and "IB2" prefill the name, address
 * and point from the launching intent.
 */
package com.ixbera.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.ixbera.app.NetworkCall.Services;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class IBMapActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Null until the getMapAsync callback runs. addMarker uses it whenever it is given a non-null
     * point.
     */
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    ImageView ivBack,ivCurrent;
    TextView edtLocation;
    Button btnSubmit,btnCancel;
    String Name,Addr;
    /**
     * pickLatLng is the current choice and is returned on submit. currentLatLng is the latest
     * device fix and stays null until onLocationChanged runs.
     */
    LatLng pickLatLng,currentLatLng;
    /**
     * Only one marker exists at a time. addMarker removes the old one before adding its
     * replacement.
     */
    Marker pickMarker;
    GoogleApiClient mGoogleApiClient;
    private final int REQUEST_LOCATION = 10001;
    EditText edtName;
    final int AUTOCOMPLETE_REQUEST_CODE = 989;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ib_map);

        Name="";
        Addr="";

        // Only "IB1" and "IB2" read prefill extras. Any other type starts with an empty name, an
        // empty address and no point.
        String type=getIntent().getStringExtra("type");
        if(type.equals("IB1") || type.equals("IB2")) {
            pickLatLng= (LatLng) getIntent().getParcelableExtra("latLng");
            Addr=getIntent().getStringExtra("Addr");
            Name=getIntent().getStringExtra("Name");
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        ivCurrent=findViewById(R.id.ivCurrent);
        edtLocation=findViewById(R.id.edtLocation);
        ivBack=findViewById(R.id.ivBack);
        btnSubmit=findViewById(R.id.btnSubmit);
        btnCancel=findViewById(R.id.btnCancel);
        edtName=findViewById(R.id.edtName);

        edtName.setText(Name);
        // An empty address leaves the location field as the layout defines it.
        if(!Addr.equals("")){
            edtLocation.setText(Addr);
        }

        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            // Shows a prefilled pick right away, without waiting for a location fix.
            addMarker(pickLatLng,false);

            // Below Android M the permission is granted at install, so the client is always built.
            // On M and above it is built only if the permission is already granted, and nothing
            // here requests it, so without it no fix ever arrives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(IBMapActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            } else {
                buildGoogleApiClient();
            }

            mMap.setOnMapClickListener(latLng -> {
                // A tap places a marker only when none exists yet. After that the point moves only
                // by dragging, search or the current-location button.
                if(pickMarker==null){
                    addMarker(latLng,true);
                }
            });

            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {
                }
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // Re-adding at drag end stores the new point and geocodes a fresh address,
                    // replacing the dragged marker with a new one.
                    addMarker(marker.getPosition(),true);
                }

                @Override
                public void onMarkerDragStart(Marker marker) {
                }
            });
        });

        ivBack.setOnClickListener(view -> onBackPressed());

        // Does nothing until the first fix, because addMarker ignores a null point.
        ivCurrent.setOnClickListener(view -> addMarker(currentLatLng,true));

        edtLocation.setOnClickListener(view -> {
            placeAutoNew();
        });

        btnSubmit.setOnClickListener(view -> {
            // The location is checked before the name, so the user sees at most one message per
            // tap.
            if(pickLatLng==null){
                Toast.makeText(this, "Please select location", Toast.LENGTH_LONG).show();
            }else if(edtName.getText().toString().trim().equals("")){
                Toast.makeText(this, "Please provide location name", Toast.LENGTH_LONG).show();
            }else{
                openPage();
            }
        });

        btnCancel.setOnClickListener(view -> onBackPressed());
        Services.closeKeyboard(this,btnCancel);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    private void openPage() {
        // The result uses the same keys that onCreate reads for "IB1"/"IB2", so a returned result
        // can be passed back in to edit it. Addr is whatever the location field shows, either
        // geocoded or prefilled.
        Intent intent=new Intent();
        intent.putExtra("Name",edtName.getText().toString().trim());
        intent.putExtra("latLng",pickLatLng);
        intent.putExtra("Addr",edtLocation.getText().toString());
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * connect() is asynchronous; onConnected requests updates once it completes. gps() runs
     * straight away to prompt for GPS if needed.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    /**
     * A disabled GPS provider, or an exception while checking it, leads to the settings prompt.
     */
    public void gps() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean flag = false;
        try {
            flag = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!flag) {
            enableLoc();
        }
    }

    /**
     * Asks Play services to check high-accuracy settings (30 s interval, 5 s fastest).
     * setAlwaysShow makes the dialog appear. Only RESOLUTION_REQUIRED is acted on; other statuses
     * are ignored.
     */
    private void enableLoc() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(result1 -> {
                final Status status = result1.getStatus();

                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(IBMapActivity.this, REQUEST_LOCATION);
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The 100 ms interval matters little, because onLocationChanged removes the updates after
        // the first fix.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Permission is checked again because requestLocationUpdates needs it at call time.
        if (ContextCompat.checkSelfPermission(IBMapActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location Loc) {
        Loc.setProvider(LocationManager.GPS_PROVIDER);
        currentLatLng =new LatLng(Loc.getLatitude(), Loc.getLongitude());

        // On the first fix with no point chosen, the marker goes to the device position and its
        // address is geocoded. If a point exists, it is redrawn without overwriting the address
        // text.
        if(pickLatLng==null) {
            addMarker(currentLatLng, true);
        }else {
            addMarker(pickLatLng, false);
        }

        // Makes location a one-shot fix; the current-location button then reuses the stored
        // currentLatLng.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    private String getAddressFromLatLng(LatLng point) {
        String address = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
            int maxLines = addresses.get(0).getMaxAddressLineIndex();
            if (maxLines == 0) {
                address = addresses.get(0).getAddressLine(0) + ", "
                        + addresses.get(0).getLocality() + ", "
                        + addresses.get(0).getAdminArea() + ", "
                        + addresses.get(0).getCountryName()
                        + "-" + addresses.get(0).getPostalCode();
            } else {
                StringBuilder addbuild = new StringBuilder();
                for (int i = 0; i <= maxLines; i++) {
                    addbuild.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        addbuild.append(", ");
                    }
                }
                address = addbuild.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * A null point is ignored entirely. Otherwise it becomes pickLatLng, the marker is replaced,
     * and the address is geocoded only when isAddr is true, so prefilled addresses survive.
     */
    public void addMarker(LatLng latLng,boolean isAddr) {
        if (latLng != null) {
            pickLatLng=latLng;
            if(pickMarker!=null){
                pickMarker.remove();
            }
            pickMarker=mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .draggable(true)
                    .title("Your Selected Location")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));

            if(isAddr) {
                edtLocation.setText(getAddressFromLatLng(latLng));
            }

            // The camera zooms in to at least 15 and otherwise keeps the current zoom: 12 becomes
            // 15, 17 stays 17.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition position = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(15)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            } else {
                CameraPosition position = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(mMap.getCameraPosition().zoom)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
    }

    private void placeAutoNew() {
        // Places is set up lazily on the first search, with the same key resource used for the
        // map.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(),
                    getResources().getString(R.string.google_map_api_key));
        }

        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID,
                Place.Field.LAT_LNG,
                Place.Field.ADDRESS,
                Place.Field.NAME);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .setCountry("LK")
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(this);
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.e("SEARCH", "Place: " + place.getName() + ", " + place.getId());
                // Only the coordinates are used. addMarker then geocodes them, so the field shows
                // the Geocoder text, not the place's own address. A cancel is ignored and an error
                // is only logged.
                addMarker(place.getLatLng(),true);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.e("SEARCH", status.getStatusMessage());
            }
        }
    }
}
