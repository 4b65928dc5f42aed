/*
 * The screen keeps one chosen point, dtLatLng, in step with one draggable marker. Map taps, marker
 * drags and autocomplete results all go through addMarker, which replaces the marker, sets the
 * location text and moves the camera. Location services start only once the map is ready and
 * fine-location permission is held (or the device predates runtime permissions). They are then
 * used for a single fix that centres the view. Tap and drag points are labelled by the Geocoder,
 * while search results are labelled with the place name.
 */
package com.ixbera.app;

import android.Manifest;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Map screen where a driver picks the destination of a destination trip, by tap, drag or search.
 * Save returns "DT_GPS_Text" and the "DT_GPS" LatLng; Off returns RESULT_OK without a LatLng, which
 * turns the destination trip off.
 */
public class DtSelectActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    /**
     * Assigned in onMapReady; addMarker and moveCamera dereference it, so they may only run after
     * the map is ready.
     */
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Stays null when permission was missing at map-ready time, which is why onDestroy checks it
     * before disconnecting.
     */
    GoogleApiClient mGoogleApiClient;
    ImageView ivBack;
    TextView edtLocation;
    Button btnSave, btnOff;
    /**
     * Null until the driver picks a point. Save refuses to finish while it is null, and
     * onLocationChanged centres the camera only while it is still null.
     */
    LatLng dtLatLng;
    /**
     * Holds the one marker that is shown; addMarker removes it before adding the replacement.
     */
    Marker dtMarker;
    /**
     * Request code for the autocomplete screen, matched again in onActivityResult.
     */
    final int AUTOCOMPLETE_REQUEST_CODE = 989;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dt_select);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        ivBack = findViewById(R.id.ivBack);
        edtLocation = findViewById(R.id.edtLocation);
        btnSave = findViewById(R.id.btnSave);
        btnOff = findViewById(R.id.btnOff);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMaxZoomPreference(100f);
                // Below API 23 permissions are granted at install time, so no runtime check is
                // needed.
                if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(DtSelectActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // A tap becomes the destination; its label is the geocoded address, or the
                        // formatted coordinates when no address is found.
                        addMarker(point, getAddressFromLatLng(point));
                    }
                });
                mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // A drag end goes through the same path with the new position, so dtLatLng
                        // and the text follow the drag; the marker is recreated at that spot.
                        addMarker(marker.getPosition(), getAddressFromLatLng(marker.getPosition()));
                    }
                });
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        edtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeAutoNew();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dtLatLng == null) {
                    Toast.makeText(DtSelectActivity.this, "Please select your destination", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    // The text is whatever edtLocation shows at this point: a geocoded address,
                    // coordinates, or a place name from search.
                    intent.putExtra("DT_GPS_Text", edtLocation.getText().toString());
                    intent.putExtra("DT_GPS", dtLatLng);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    /**
     * connect() returns before the connection is made; onConnected is called afterwards and starts
     * the location updates.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(DtSelectActivity.this)
                .addConnectionCallbacks(DtSelectActivity.this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest req = new LocationRequest();
        // The 100 ms interval has little effect, because onLocationChanged removes the updates
        // after the first fix.
        req.setInterval(100).setFastestInterval(100);
        req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Permission is checked again here because requesting updates requires it; without it no
        // fix arrives and the map keeps its default view.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, req, DtSelectActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    // The first fix only centres the map; the destination is left for the driver to choose.
    @Override
    public void onLocationChanged(Location location) {
        location.setProvider(LocationManager.GPS_PROVIDER);
        // If the driver has already picked a point before the first fix arrives, the camera stays
        // on that point.
        if (dtLatLng == null)
            moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
        // Only the first fix is used.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    // Falls back to the coordinates when the geocoder finds no address.
    private String getAddressFromLatLng(LatLng latLng) {
        // Any failure, including an empty result list that makes get(0) throw or a geocoder I/O
        // error, ends in the coordinate fallback below.
        try {
            List<Address> addresses = new Geocoder(DtSelectActivity.this, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            StringBuilder addBuilder = new StringBuilder();
            // Joins every address line of the first result with ", ", e.g. lines "A" and "B" give
            // "A, B".
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                if (i > 0)
                    addBuilder.append(", ");
                addBuilder.append(addresses.get(0).getAddressLine(i));
            }
            return addBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Locale.US keeps a decimal point regardless of the device locale, e.g. 6.9271 and
            // 79.8612 become "6.927100, 79.861200".
            return String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
        }
    }

    public void addMarker(LatLng latLng, String address) {
        // A null position is ignored, so the previous selection stays in place.
        if (latLng == null)
            return;
        dtLatLng = latLng;
        if (dtMarker != null)
            dtMarker.remove();
        // Marked draggable so the drag listener set in onMapReady receives this marker's drags.
        dtMarker = mMap.addMarker(new MarkerOptions()
                .position(latLng).draggable(true).title("Your Destination").icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_drop_marker)));
        edtLocation.setText(address);
        moveCamera(latLng);
    }

    private void moveCamera(LatLng latLng) {
        // Never zooms out: the zoom is raised to 15 if it is lower and otherwise kept, e.g. 12
        // becomes 15 and 17 stays 17.
        float zoom = Math.max(15f, mMap.getCameraPosition().zoom);
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng).zoom(zoom).build()));
    }

    private void placeAutoNew() {
        if (!Places.isInitialized()) {
            // Places is initialised once per process, on first use, with the key from resources.
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_map_api_key));
        }
        // LAT_LNG and NAME feed addMarker, and ID is logged.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME);
        // Suggestions are limited to addresses in country code LK.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields).setCountry("LK")
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(DtSelectActivity.this);
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed searches are ignored, leaving the current selection unchanged.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            Log.e("SEARCH", "Place: " + place.getName() + ", " + place.getId());
            addMarker(place.getLatLng(), place.getName());
        }
    }
}
