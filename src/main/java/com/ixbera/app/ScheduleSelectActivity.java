/*
 * Lets the user set a pickup point, a drop point and a capped number of intermediate leg points on
 * a Google map, then returns them to the calling activity. Points come from the launching intent,
 * map taps, marker drags, the Places autocomplete screen or the first location fix. Pick and drop
 * go through addMarker and legs through addMarkerList, which keep the LatLng fields, the map
 * markers and the address text views in step. A GoogleApiClient is built once the map is ready and
 * fine-location permission is held; its first fix seeds or redraws the markers and then stops
 * further updates. Submit hands pick, drop and the leg list back through setResult.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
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
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.ixbera.app.Helpers.DrawRouteMap;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressLint("SetTextI18n")
public class ScheduleSelectActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    GoogleMap mMap;
    ImageView ivCurrent, ivBack;
    GoogleApiClient mGoogleApiClient;
    /**
     * currentLatLng holds the latest device fix and stays null until onLocationChanged runs;
     * pickLatLng and dropLatLng are the chosen points that Submit and Draw require to be non-null.
     */
    LatLng currentLatLng, dropLatLng, pickLatLng;
    SupportMapFragment mapFragment;
    TextView edtLocation, edtDrop;
    private final int REQUEST_LOCATION = 10001;
    Marker pickMarker, dropMarker;
    Button btnSubmit, btnDraw;
    final int AUTOCOMPLETE_REQUEST_CODE = 989;
    private static final int REQUEST_SELECT_PLACE = 105;
    /**
     * Records which text view opened the autocomplete screen, so onActivityResult knows whether
     * the returned place becomes the pick or the drop.
     */
    boolean isPick;
    /**
     * Upper bound on legsArrayList.size() for taps on the map, read from shared preferences in
     * onCreate.
     */
    int MAX_LEGS;
    /**
     * The two lists run in parallel: markerLegsArrayList.get(i) is the map marker drawn for
     * legsArrayList.get(i), and addMarkerList keeps their indexes aligned when it appends,
     * replaces or rebuilds.
     */
    ArrayList<LatLng> legsArrayList;
    ArrayList<Marker> markerLegsArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_map);

        // These extras use the same keys that openPage writes, so reopening the screen with a
        // previous result restores the earlier pick, drop and legs.
        pickLatLng = getIntent().getParcelableExtra("Pick_LatLng");
        dropLatLng = getIntent().getParcelableExtra("Drop_LatLng");
        legsArrayList = getIntent().getParcelableArrayListExtra("Legs_Array");
        markerLegsArrayList = new ArrayList<>();
        String legs = new SharedPrefs(ScheduleSelectActivity.this).getDataPage1("Share_Gps_Leg_Limit");
        // An empty stored value means no leg limit was saved and gives 0, which blocks all leg
        // taps; a value such as "3" allows three legs.
        MAX_LEGS = legs.equals("") ? 0 : Integer.parseInt(legs);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        ivCurrent = findViewById(R.id.ivCurrent);
        edtLocation = findViewById(R.id.edtLocation);
        ivBack = findViewById(R.id.ivBack);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnDraw = findViewById(R.id.btnDraw);
        edtDrop = findViewById(R.id.edtDrop);

        // mMap stays null until this callback runs, so the click and drag listeners are registered
        // here rather than in onCreate, and the location client is only built once a map exists
        // for its markers.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMaxZoomPreference(100f);
                // From API 23 the client is built only if fine-location permission is already
                // granted; this screen does not request it. Older versions grant permissions at
                // install time, so the client is built directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(ScheduleSelectActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        buildGoogleApiClient();
                    }
                } else
                    buildGoogleApiClient();

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(final LatLng point) {
                        // Taps fill the pick first, then the drop, then legs until legsArrayList
                        // holds MAX_LEGS entries. When MAX_LEGS is 0, an empty leg list already
                        // reaches it, so no leg can be added.
                        if (pickMarker == null)
                            addMarker(point, true);
                        else if (dropMarker == null)
                            addMarker(point, false);
                        else if (legsArrayList.size() >= MAX_LEGS) {
                            // The message shows the raw preference string rather than MAX_LEGS, so
                            // an empty value shows no number.
                            Toast.makeText(ScheduleSelectActivity.this, "Your legs limit is maximum " + legs, Toast.LENGTH_LONG).show();
                        } else {
                            //add more marker
                            addMarkerList(point, false, -1);
                        }
                    }
                });

                mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        Log.e("marker", marker.getId());
                        Log.e("pickMarker", pickMarker.getId());
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // Dropping a pick or drop marker calls addMarker at its new position,
                        // which removes the dragged marker, adds a fresh one there, updates the
                        // LatLng field and refreshes the address text.
                        if (marker.equals(pickMarker))
                            addMarker(marker.getPosition(), true);
                        else if (marker.equals(dropMarker))
                            addMarker(marker.getPosition(), false);
                        else {
                            // A dragged leg marker is found by equality in markerLegsArrayList,
                            // and its index is passed on so addMarkerList replaces that leg in
                            // place and keeps its number in the title. A marker that matches
                            // nothing leaves the lists unchanged.
                            int oldIndex = -1;
                            for (int i = 0; i < markerLegsArrayList.size(); i++) {
                                if (marker.equals(markerLegsArrayList.get(i))) {
                                    oldIndex = i;
                                    addMarkerList(marker.getPosition(), false, oldIndex);
                                }
                            }
                        }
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
        ivCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first location fix currentLatLng is null, and addMarker ignores null,
                // so the tap does nothing until a fix arrives.
                addMarker(currentLatLng, true);
            }
        });
        edtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPick must be set before placeAutoNew starts the autocomplete screen, because
                // onActivityResult reads it later to choose the target field.
                isPick = true;
                placeAutoNew();
            }
        });
        edtDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPick = false;
                placeAutoNew();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit needs both pick and drop. Legs are optional, so an empty leg list is
                // returned as it is.
                if (pickLatLng == null)
                    Toast.makeText(ScheduleSelectActivity.this, "Please select your pick location", Toast.LENGTH_LONG).show();
                else if (dropLatLng == null)
                    Toast.makeText(ScheduleSelectActivity.this, "Please select your drop location", Toast.LENGTH_LONG).show();
                else
                    openPage();
            }
        });
        btnDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickLatLng == null)
                    Toast.makeText(ScheduleSelectActivity.this, "Please select your pick location", Toast.LENGTH_LONG).show();
                else if (dropLatLng == null)
                    Toast.makeText(ScheduleSelectActivity.this, "Please select your drop location", Toast.LENGTH_LONG).show();
                else {
                    // mMap.clear removes every marker and drawn route. The pick and drop are then
                    // re-added, and addMarkerList with a null point and isDraw set rebuilds the
                    // leg markers and asks DrawRouteMap to draw the route in red through the legs.
                    mMap.clear();
                    addMarker(pickLatLng, true);
                    addMarker(dropLatLng, false);
                    addMarkerList(null, true, -1);
                }
            }
        });
    }

    /**
     * The result uses the same extra keys that onCreate reads, so the caller can pass it straight
     * back in to reopen this screen with the same state.
     */
    private void openPage() {
        Intent intent = new Intent();
        intent.putExtra("Pick_LatLng", pickLatLng);
        intent.putExtra("Drop_LatLng", dropLatLng);
        intent.putExtra("Legs_Array", legsArrayList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The client and this listener are handed to Services.releaseLocation before the activity
        // is torn down. mGoogleApiClient is still null here if permission was never granted.
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    /**
     * The client reports back through onConnected, which starts location updates. gps runs right
     * after connect to prompt for location settings if the GPS provider is off.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(ScheduleSelectActivity.this)
                .addConnectionCallbacks(ScheduleSelectActivity.this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    /**
     * Any exception from the provider check leaves enabled false, so the settings prompt is shown
     * in that case too.
     */
    public void gps() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        try {
            enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!enabled) {
            // notify user
            enableLoc();
        }
    }

    /**
     * Builds a high-accuracy request (30 s interval, 5 s fastest) only so the settings check can
     * test it; the updates actually used are requested in onConnected.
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

            // setAlwaysShow asks Play services to show the resolution dialog even when the user
            // declined it before.
            builder.setAlwaysShow(true);


            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    // Only RESOLUTION_REQUIRED is handled, by opening the system dialog with
                    // REQUEST_LOCATION. Any other status, including success, needs nothing further
                    // here.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(ScheduleSelectActivity.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates come at a 100 ms interval with balanced power accuracy, but onLocationChanged
        // removes them after the first fix, so in practice this is a single quick fix.
        LocationRequest req = new LocationRequest();
        req.setInterval(100).setFastestInterval(100);
        req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, req, ScheduleSelectActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        location.setProvider(LocationManager.GPS_PROVIDER);
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // With no pick yet, the device position becomes the pick. Otherwise the existing pick,
        // drop and legs are drawn, for example those passed in the intent. A null drop is skipped
        // by addMarker.
        if (pickLatLng == null)
            addMarker(currentLatLng, true); //Current Location
        else {
            addMarker(pickLatLng, true); //Pick Location
            addMarker(dropLatLng, false); //Drop Location
            addMarkerList(null, false, -1); //Legs Locations
        }
        // Updates stop after one fix, so later movement of the device does not move the pick
        // marker.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Reverse-geocodes one result into a one-line address. Any failure, such as no network or an
     * empty result list making get(0) throw, is caught and gives an empty string.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        Geocoder geocoder = new Geocoder(ScheduleSelectActivity.this, Locale.getDefault());
        String address = "";
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            int max = addresses.get(0).getMaxAddressLineIndex();

            if (max == 0) {
                address += addresses.get(0).getAddressLine(0) + ", ";
                address += addresses.get(0).getLocality() + ", ";
                address += addresses.get(0).getAdminArea() + ", ";
                address += addresses.get(0).getCountryName() + "-";
                address += addresses.get(0).getPostalCode();
                return address;
            } else {
                StringBuilder addBuilder = new StringBuilder();
                for (int i = 0; i <= max; i++) {
                    addBuilder.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        addBuilder.append(", ");
                    }
                }
                address = addBuilder.toString();
                return address;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * A null point is ignored, so callers can pass currentLatLng or dropLatLng before they are
     * set. Each call replaces, rather than adds to, the pick or drop marker.
     */
    public void addMarker(LatLng latLng, boolean isPickLocation) {
        if (latLng != null) {
            if (isPickLocation) {
                pickLatLng = latLng;
                if (pickMarker != null)
                    pickMarker.remove();
                // Both markers are draggable, which is what makes the drag-end handler able to
                // move pick and drop.
                pickMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true).title("Your Pick Location").icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_pick_marker)));
                // Geocoding runs on the calling thread before the text view is updated; an empty
                // string is shown if lookup fails.
                edtLocation.setText(getAddressFromLatLng(latLng));
            } else {
                dropLatLng = latLng;
                if (dropMarker != null)
                    dropMarker.remove();
                dropMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true).title("Your Drop Location").icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_drop_marker)));
                edtDrop.setText(getAddressFromLatLng(latLng));
            }

            // The camera centers on the new point and zooms in to at least 15 without zooming out:
            // at zoom 12 it goes to 15, and at zoom 17 it stays at 17.
            if (mMap.getCameraPosition().zoom < 15.0f) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(15f)                // Sets the zoom
                        .build();                  // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(mMap.getCameraPosition().zoom)                // Sets the zoom
                        .build();                  // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }

    }


    /**
     * Places is initialized once with the API key from resources. The full-screen search asks for
     * ID, location, address and name, and is limited to addresses in the country passed to
     * setCountry.
     */
    private void placeAutoNew() {
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_map_api_key));
        }

        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields).setCountry("LK")
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(ScheduleSelectActivity.this);
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only autocomplete results are handled. A cancelled search changes nothing, and an error
        // status is only logged.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.e("SEARCH", "Place: " + place.getName() + ", " + place.getId());
                LatLng latLng = place.getLatLng();
                // The point chosen in the search goes through addMarker like a tap, so its marker,
                // camera move and address text follow the same rules.
                if (isPick)
                    addMarker(latLng, true);
                else
                    addMarker(latLng, false);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.e("SEARCH", status.getStatusMessage());
            }
        }
    }

    /**
     * Three modes. A null latLng rebuilds every leg marker from legsArrayList, drawing the route
     * first if isDraw is set. A point with oldIndex -1 appends a new leg. A point with an index
     * replaces that leg and its marker.
     */
    public void addMarkerList(LatLng latLng, boolean isDraw, int oldIndex) {
        if (latLng == null) {

            for (Marker marker : markerLegsArrayList)
                marker.remove();
            // Old leg markers are removed from the map before the list is replaced, so a rebuild
            // never leaves duplicate markers.
            markerLegsArrayList = new ArrayList<>();
            if (isDraw)
                new DrawRouteMap(ScheduleSelectActivity.this, mMap, pickLatLng, dropLatLng, Color.RED, legsArrayList);
            // The index is advanced inside the snippet expression: for i = 0 the title reads "Your
            // Legs Location 1", the snippet geocodes leg 0, and then i becomes 1.
            for (int i = 0; i < legsArrayList.size(); ) {
                Marker markerLeg = mMap.addMarker(new MarkerOptions()
                        .position(legsArrayList.get(i)).draggable(true).title("Your Legs Location " + String.valueOf(i + 1))
                        .snippet(getAddressFromLatLng(legsArrayList.get(i++))).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
                markerLegsArrayList.add(markerLeg);
            }
        } else {
            // Appending adds the point before reading the size, so the first leg gets size 1 and
            // the title "Your Legs Location 1", matching the 1-based titles used in a rebuild.
            if (oldIndex == -1) {
                //count leg
                legsArrayList.add(latLng);
                int i = legsArrayList.size();
                Marker markerLeg = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true).title("Your Legs Location " + String.valueOf(i))
                        .snippet(getAddressFromLatLng(latLng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
                markerLegsArrayList.add(markerLeg);
            } else {
                //old leg remove
                markerLegsArrayList.get(oldIndex).remove();
                // The old marker is removed and both lists are updated at the same index, so a
                // moved leg keeps its place in the route order and its number in the title.
                legsArrayList.set(oldIndex, latLng);
                Marker markerLeg = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true).title("Your Legs Location " + String.valueOf(oldIndex + 1))
                        .snippet(getAddressFromLatLng(latLng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
                markerLegsArrayList.set(oldIndex, markerLeg);
            }
        }
    }
}
