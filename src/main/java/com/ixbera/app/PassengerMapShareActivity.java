/*
 * Lets a passenger choose a pickup and drop point on a map, see matching shared rides, and move on
 * to the fare estimate screen. Pickup and destination can come from map taps, marker drags, the
 * current-location button, the Places autocomplete screen or the favorites screen. Each of these
 * paths stores pickLatLng or destLatLng and then calls getDriversShareRides. That method posts the
 * selected vehicle and points to the share-driver service and parses the rides into
 * shareUtilsList. It then hands them to addShareRidesOnMap, which redraws ride markers and routes
 * and re-adds the pickup and drop markers through addMarker. A real vehicle must be chosen in the
 * spinner filled by getVehicleList before any ride request is sent, and the book button forwards
 * the raw ride array kept in shareJsonArray.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import com.ixbera.app.Adapters.VehicleAdapter;
import com.ixbera.app.DataUtils.ShareUtils;
import com.ixbera.app.DataUtils.VehicleUtils;
import com.ixbera.app.Helpers.DrawRouteMap;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class PassengerMapShareActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Request code passed to startResolutionForResult when the location settings check reports
     * that the user can turn location on from a dialog.
     */
    private final int REQUEST_LOCATION = 10001;
    /**
     * Request code for the Places autocomplete screen; onActivityResult matches it to read the
     * chosen place.
     */
    final int AUTOCOMPLETE_REQUEST_CODE = 989;
    private static final int REQUEST_SELECT_PLACE = 105;
    SupportMapFragment mapFragment;
    TextView tvVehicleStatus, edtLocation, edtDest;
    ImageView ivCurrent;
    /**
     * A null marker means that point has not been placed yet; onMapClick relies on this to decide
     * whether a tap sets the pickup, the destination or only shows a hint.
     */
    Marker pickMarker, destMarker;
    /**
     * The value "0" for Select_Vehicle_Id means no vehicle is chosen. getDriversShareRides sends
     * no request and the book button refuses to continue while it holds "0", and the spinner's
     * placeholder row sets it back to "0".
     */
    String Home_Name, Home_Id, Select_Vehicle_Id = "0", Select_Vehicle_Name = "0", Select_Vehicle_Image = "0", Select_Tariff_Id = "0";
    Spinner spVehicle;
    Button btnBookNow;
    /**
     * currentLatLng holds the first location fix from onLocationChanged and stays null until one
     * arrives; the current-location button copies it into pickLatLng.
     */
    LatLng pickLatLng, destLatLng, currentLatLng;
    ImageView ivCloseDest, ivBackDest;
    /**
     * Image taken from the selected spinner row, or a fallback drawable, and scaled to 80 by 80
     * pixels for each sharing driver's live-position marker.
     */
    Bitmap Vehicle_Bitmap;
    GoogleApiClient mGoogleApiClient;
    GoogleMap mMap;
    /**
     * Set by the click handlers just before the autocomplete or favorites screen opens, so
     * onActivityResult and the one-argument addMarker know which point the returned place fills.
     */
    boolean isPickUp;
    /**
     * Markers of the current ride results: shareMakerList holds start, driver and stop markers,
     * and shareLegsMakerList holds leg stop markers; clearAllMarkers removes both sets.
     */
    ArrayList<Marker> shareMakerList = new ArrayList<>(), shareLegsMakerList = new ArrayList<>();
    ArrayList<ShareUtils> shareUtilsList;
    /**
     * Raw JSON text of the last "Share_Ride" array. The book button forwards it to the estimate
     * screen and blocks booking while it is empty or "[]".
     */
    String shareJsonArray = "[]";
    /**
     * Index into COLORS for the next drawn ride route. It is not reset between refreshes, so with
     * three rides the first refresh uses indexes 0, 1 and 2 and the next one starts at 3.
     */
    int pos = 0;
    /**
     * Six route colors; pos wraps back to 0 after index 5, so they repeat in this order.
     */
    int[] COLORS = new int[]{Color.BLUE, Color.YELLOW, Color.CYAN, Color.BLACK, Color.GREEN, Color.MAGENTA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_share_map);
        Home_Name = getIntent().getStringExtra("Home_Name");
        Home_Id = getIntent().getStringExtra("Home_Id");
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        ivCurrent = findViewById(R.id.ivCurrent);
        ivCloseDest = findViewById(R.id.ivCloseDest);
        ivBackDest = findViewById(R.id.ivBackDest);
        edtLocation = findViewById(R.id.edtLocation);
        edtDest = findViewById(R.id.edtDest);
        spVehicle = findViewById(R.id.spVehicle);
        tvVehicleStatus = findViewById(R.id.tvVehicleStatus);
        btnBookNow = findViewById(R.id.btnBookNow);

        // All map listeners are attached only after the map is ready, so mMap stays null until
        // then; addMarker and the clear calls check for that.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMaxZoomPreference(100.0f);
                // The location client is built only when fine-location permission is already
                // granted on Android M and later. Without it mGoogleApiClient stays null and
                // enableLoc does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(PassengerMapShareActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        buildGoogleApiClient();
                    }
                } else {
                    buildGoogleApiClient();
                }
                // First tap sets pickup, second tap sets destination
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A tap only stores the point and requests rides. The marker itself
                        // appears when addShareRidesOnMap calls addMarker, either right away when
                        // no vehicle is chosen or after the ride response arrives.
                        if (pickMarker == null) {
                            pickLatLng = latLng;
                            getDriversShareRides(false);
                        } else if (destMarker == null) {
                            destLatLng = latLng;
                            getDriversShareRides(false);
                        } else {
                            Toast.makeText(PassengerMapShareActivity.this, "To change your pickup or destination please drag markers", Toast.LENGTH_LONG).show();
                        }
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
                        // A dragged marker matches at most one of the two fields, so at most one
                        // ride request is sent per drag.
                        if (marker.equals(pickMarker)) {
                            pickLatLng = marker.getPosition();
                            getDriversShareRides(false);
                        }
                        if (marker.equals(destMarker)) {
                            destLatLng = marker.getPosition();
                            getDriversShareRides(false);
                        }
                    }
                });

            }
        });


        ivBackDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ivCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no location fix has arrived yet, this sets the pickup to null.
                // getDriversShareRides then sends no request and only redraws the existing
                // results.
                pickLatLng = currentLatLng;
                getDriversShareRides(false);
            }
        });

        // isPickUp must be set before the autocomplete screen opens, because the result comes back
        // later to onActivityResult, which reads it to pick the field.
        edtDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPickUp = false;
                placeAutoNew();
            }
        });
        edtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPickUp = true;
                placeAutoNew();
            }
        });
        // Clearing the destination resets the text, the point and the marker reference, then
        // redraws so rides are fetched again with empty drop coordinates.
        ivCloseDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtDest.setText("");
                destLatLng = null;
                // The marker and route are cleared from the map, so the next map tap sets a new
                // destination through the second branch of onMapClick.
                destMarker = null;
                clearAllMarkers();
                getDriversShareRides(false);
            }
        });

        // Fills the vehicle spinner for the home screen this activity was opened from; no ride
        // request can be made until a vehicle is picked from it.
        getVehicleList(Home_Name);

        btnBookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order: vehicle, pickup, drop, then at least one shared ride.
                // Only the first failing check shows a message.
                if (Select_Vehicle_Id.equals("0") || Select_Vehicle_Id.equals("")) {
                    Toast.makeText(PassengerMapShareActivity.this, "Please select vehicle", Toast.LENGTH_LONG).show();
                } else if (pickLatLng == null) {
                    Toast.makeText(PassengerMapShareActivity.this, "Please select pick location", Toast.LENGTH_LONG).show();
                } else if (destLatLng == null) {
                    Toast.makeText(PassengerMapShareActivity.this, "Please select drop location", Toast.LENGTH_LONG).show();
                } else if (shareJsonArray.equals("") || shareJsonArray.equals("[]")) {
                    Toast.makeText(PassengerMapShareActivity.this, "At your location share rides not available", Toast.LENGTH_LONG).show();
                } else {
                    // Passes the chosen vehicle, tariff, both points as LatLng parcelables, the
                    // home id and the raw ride JSON to the estimate screen.
                    Intent intent = new Intent(PassengerMapShareActivity.this, EstimationShareActivity.class);
                    intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                    intent.putExtra("Pick_Location", pickLatLng);
                    intent.putExtra("Drop_Location", destLatLng);
                    intent.putExtra("Home_Id", Home_Id);
                    intent.putExtra("Tariff_Id", Select_Tariff_Id);
                    intent.putExtra("Share_Ride_Array", shareJsonArray);
                    startActivity(intent);
                }
            }
        });
        // Both favorite buttons open the same screen. Only isPickUp differs, and it decides
        // whether the returned address fills the pickup or the drop field.
        findViewById(R.id.ivFav).setOnClickListener(view -> {
            isPickUp = true;
            openFav();
        });
        findViewById(R.id.ivFav1).setOnClickListener(view -> {
            isPickUp = false;
            openFav();
        });
    }

    /**
     * Request code 3030 is matched in onActivityResult to read the "addr" and "latLng" extras of
     * the chosen favorite.
     */
    private void openFav() {
        Intent intent = new Intent(this, FavoriteActivity.class);
        startActivityForResult(intent, 3030);
    }

    /**
     * Connects the client for fused location updates; onConnected follows once it connects. gps()
     * then checks whether the GPS provider is on and asks for it if not.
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
     * If the provider check throws, gps_enabled stays false, so the settings prompt is shown as if
     * GPS were off.
     */
    public void gps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!gps_enabled) {
            // notify user
            enableLoc();
        }
    }

    /**
     * Asks Play services whether the current settings satisfy a high-accuracy request with a 30
     * second interval and a 5 second fastest interval. setAlwaysShow keeps the prompt from being
     * hidden after an earlier refusal.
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
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        // Only this status can be resolved by the user; SUCCESS needs nothing, and
                        // for SETTINGS_CHANGE_UNAVAILABLE no dialog exists.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult(). Ask for permission
                                status.startResolutionForResult(PassengerMapShareActivity.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                }
            });
        }
    }

    /**
     * Requests updates every 100 ms at balanced power. onLocationChanged removes them after the
     * first fix, so the short interval only speeds up that first fix.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(100).setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The permission is checked again here because the connection callback can run later than
        // the check in onMapReady.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, PassengerMapShareActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onDestroy() {
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    /**
     * The first fix becomes both currentLatLng and the pickup: addMarker(latLng, true) overwrites
     * any pickup set before the fix arrived and fills the pickup text field.
     */
    @Override
    public void onLocationChanged(Location location) {
        location.setProvider(LocationManager.GPS_PROVIDER);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        currentLatLng = latLng;
        String getaddress = getAddressFromLatLng(latLng);
        edtLocation.setText(getaddress);
        addMarker(latLng, true);
        Log.e("place_addr", getaddress);
        // Only the first fix is needed
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Places is initialized once with the map key from resources. The search is limited to country
     * code LK, returns address-type results, and asks only for id, coordinates, address and name.
     */
    private void placeAutoNew() {
        if (!Places.isInitialized())
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_map_api_key));
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME);
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setCountry("LK")
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(this);
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Autocomplete results set pickLatLng or destLatLng based on isPickUp and then request
        // rides. The marker is placed later by addShareRidesOnMap rather than here.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(intent);
                Log.e("SEARCH", "Place: " + place.getName() + ", " + place.getId());
                LatLng latLng = place.getLatLng();
                String getaddress = getAddressFromLatLng(latLng);
                if (isPickUp) {
                    edtLocation.setText(getaddress);
                    pickLatLng = latLng;
                    getDriversShareRides(false);
                } else {
                    destLatLng = latLng;
                    edtDest.setText(getaddress);
                    getDriversShareRides(false);
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(intent);
                Log.e("SEARCH", status.getStatusMessage());
            }
        }
        if (requestCode == REQUEST_SELECT_PLACE) {
        } else if (requestCode == 3030) {
            // A favorite is placed at once through the one-argument addMarker, which also reads
            // isPickUp, and then rides are requested again.
            if (resultCode == RESULT_OK) {
                String str = intent.getStringExtra("addr");
                LatLng latLng = intent.getParcelableExtra("latLng");
                if (isPickUp) {
                    pickLatLng = latLng;
                    edtLocation.setText(str);
                } else {
                    destLatLng = latLng;
                    edtDest.setText(str);
                }
                addMarker(latLng);
                getDriversShareRides(false);
            }
        }
    }

    /**
     * Reverse-geocodes one result. If the address has a single line, locality, admin area and
     * country plus postal code are appended, for example "line, city, area, country-code".
     * Otherwise all lines are joined with ", ".
     */
    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            // An empty result list makes get(0) throw. That exception, like a geocoder
            // IOException, is caught below and the method returns "".
            int maxAddressLine = addresses.get(0).getMaxAddressLineIndex();
            if (maxAddressLine == 0) {
                return addresses.get(0).getAddressLine(0) + ", " +
                        addresses.get(0).getLocality() + ", " +
                        addresses.get(0).getAdminArea() + ", " +
                        addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
            } else {
                StringBuilder str = new StringBuilder();
                for (int i = 0; i <= maxAddressLine; i++) {
                    str.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        str.append(", ");
                    }
                }
                return str.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Places or moves the pickup marker (isPick true) or the drop marker, updates the matching
     * field and text, and recenters the camera. Nothing happens to the map when latLng or mMap is
     * null.
     */
    public void addMarker(LatLng latLng, boolean isPick) {
        if (latLng != null && mMap != null) {
            if (isPick) {
                pickLatLng = latLng;
                // The old marker is removed first so that each point has only one marker. After
                // mMap.clear() this remove has no visible effect, and the marker is simply added
                // again.
                if (pickMarker != null) {
                    pickMarker.remove();
                }
                pickMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                edtLocation.setText(getAddressFromLatLng(latLng));
            } else {
                destLatLng = latLng;
                if (destMarker != null) {
                    destMarker.remove();
                }
                destMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                edtDest.setText(getAddressFromLatLng(latLng));
            }
            // Zooms in to at least 15 while centering on the point. For example, zoom 12 becomes
            // 15, while zoom 17 is kept at 17 and only the center moves.
            if (mMap.getCameraPosition().zoom < 15f) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(15)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(mMap.getCameraPosition().zoom)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        // A route between pickup and drop is drawn whenever both are known, even if this call
        // placed no marker. Each call constructs a new DrawRouteMap.
        if (pickLatLng != null && destLatLng != null) {
            new DrawRouteMap(this, mMap, pickLatLng, destLatLng);
        }
    }

    /**
     * Same as the two-argument version, but the side is taken from isPickUp; the favorites result
     * uses it.
     */
    public void addMarker(LatLng latLng) {
        if (latLng != null && mMap != null) {
            if (isPickUp) {
                pickLatLng = latLng;
                if (pickMarker != null) {
                    pickMarker.remove();
                }
                pickMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                edtLocation.setText(getAddressFromLatLng(latLng));
            } else {
                destLatLng = latLng;
                if (destMarker != null) {
                    destMarker.remove();
                }
                destMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng).draggable(true)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                edtDest.setText(getAddressFromLatLng(latLng));
            }
            if (mMap.getCameraPosition().zoom < 15f) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(15)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(mMap.getCameraPosition().zoom)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        if (pickLatLng != null && destLatLng != null) {
            new DrawRouteMap(this, mMap, pickLatLng, destLatLng);
        }
    }

    /**
     * Posts the access key and home name to the vehicle list service. The spinner gets a
     * placeholder row at index 0 followed by one row per returned vehicle.
     */
    public void getVehicleList(String title) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Name", title);
        new AsyncTaskImage(this, Services.VEHICLE_LIST, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject data = new JSONObject(response);
                            JSONArray ja_vehicles = data.getJSONArray("Vehicles");
                            ArrayList<VehicleUtils> vehicleList = new ArrayList<>();
                            // Placeholder entry meaning "no vehicle selected"
                            VehicleUtils vu = new VehicleUtils();
                            vu.setVehicle_Icon("");
                            vu.setVehicle_Icon_Selected("");
                            vu.setVehicle_Icon_Busy("");
                            vu.setVehicle_Id("0");
                            vu.setVehicle_Name("");
                            vu.setTariff_Id("0");
                            vehicleList.add(vu);
                            for (int j = 0; j < ja_vehicles.length(); j++) {
                                JSONObject jo_vehicle = ja_vehicles.getJSONObject(j);
                                // getString throws if any key is missing, and the catch below then
                                // drops the whole list, so the spinner gets no adapter.
                                String Vehicle_Id = jo_vehicle.getString("Vehicle_Id");
                                String Vehicle_Name = jo_vehicle.getString("Vehicle_Name");
                                String Vehicle_Available_Icon = jo_vehicle.getString("Vehicle_Available_Icon");
                                String Vehicle_Icon = jo_vehicle.getString("Vehicle_Icon");
                                String Vehicle_Icon_Selected = jo_vehicle.getString("Vehicle_Icon_Selected");
                                String Vehicle_Icon_Busy = jo_vehicle.getString("Vehicle_Icon_Busy");
                                String Tariff_Id = jo_vehicle.getString("Tariff_Id");
                                VehicleUtils utils = new VehicleUtils();
                                // The service returns icon file names; each one is prefixed with
                                // Services.VEHICLE_IMAGES to form the image location.
                                utils.setVehicle_Icon(Services.VEHICLE_IMAGES + Vehicle_Icon);
                                utils.setVehicle_Icon_Selected(Services.VEHICLE_IMAGES + Vehicle_Icon_Selected);
                                utils.setVehicle_Icon_Busy(Services.VEHICLE_IMAGES + Vehicle_Icon_Busy);
                                utils.setVehicle_Available_Icon(Services.VEHICLE_IMAGES + Vehicle_Available_Icon);
                                utils.setVehicle_Id(Vehicle_Id);
                                utils.setVehicle_Name(Vehicle_Name);
                                utils.setTariff_Id(Tariff_Id);
                                vehicleList.add(utils);
                            }

                            VehicleAdapter vAdapter = new VehicleAdapter(PassengerMapShareActivity.this, vehicleList);
                            spVehicle.setAdapter(vAdapter);
                            spVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The selection copies id, tariff, icon and name into the
                                    // Select_ fields that the book button and ride requests read.
                                    String Vehicle_Id = vehicleList.get(position).getVehicle_Id();
                                    Select_Vehicle_Id = Vehicle_Id;
                                    Select_Tariff_Id = vehicleList.get(position).getTariff_Id();
                                    Select_Vehicle_Image = vehicleList.get(position).getVehicle_Icon();
                                    Select_Vehicle_Name = vehicleList.get(position).getVehicle_Name();
                                    if (!Vehicle_Id.equals("0")) {
                                        ImageView ivVehicle = view.findViewById(R.id.ivVehicle);
                                        ImageView ivVehicleMap = view.findViewById(R.id.ivVehicleMap);
                                        try {
                                            // The live-driver marker image comes from the row's
                                            // map image view. If that drawable is null or not a
                                            // BitmapDrawable, the cast or call throws and a
                                            // bundled drawable is used instead.
                                            Drawable drawable = ivVehicleMap.getDrawable();
                                            Vehicle_Bitmap = ((BitmapDrawable) drawable).getBitmap();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Vehicle_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_select_ride)).getBitmap();
                                        }
                                        Glide.with(PassengerMapShareActivity.this).load(vehicleList.get(position).getVehicle_Icon_Selected()).into(ivVehicle);
                                        // A real vehicle triggers a ride request with the progress
                                        // flag set to true; map taps and other point changes pass
                                        // false.
                                        getDriversShareRides(true);
                                    } else {
                                        // Choosing the placeholder removes ride markers and
                                        // routes, keeps pickup and drop markers, and shows the
                                        // select-vehicle prompt.
                                        clearAllMarkers();
                                        tvVehicleStatus.setText(R.string.sel_vehicle);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends a request only when a vehicle is chosen and a pickup exists. Otherwise it redraws
     * whatever ride list is already held, which still re-adds the pickup and drop markers.
     */
    public void getDriversShareRides(boolean isProgress) {
        if (!Select_Vehicle_Id.equals("0") && pickLatLng != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Accesskey", Services.Accesskey);
            params.put("Vehicle_Id", Select_Vehicle_Id);
            params.put("Pickup_Latitude", String.valueOf(pickLatLng.latitude));
            params.put("Pickup_Longitude", String.valueOf(pickLatLng.longitude));
            // With no destination yet, both drop coordinates are sent as empty strings so rides
            // can be searched from the pickup alone.
            if (destLatLng == null) {
                params.put("Drop_Latitude", "");
                params.put("Drop_Longitude", "");
            } else {
                params.put("Drop_Latitude", String.valueOf(destLatLng.latitude));
                params.put("Drop_Longitude", String.valueOf(destLatLng.longitude));
            }
            // The search radius comes from stored user data, not from this screen.
            params.put("Max_Radius", new SharedPrefs(this).getUserData("Max_Radius"));
            Log.e("res_drivers", params.toString());
            new AsyncTaskImage(this, Services.GET_SHARE_DRIVERS, params, isProgress, new AsyncTaskImage.MultiPartRequest() {
                @Override
                public void myResponseMethod(String response) {
                    try {
                        Log.e("res_drivers", response);
                        JSONObject data = new JSONObject(response);
                        // Resetting before reading the array means that if "Share_Ride" is
                        // missing, the exception leaves "[]" and the book button blocks booking.
                        // In that case shareUtilsList keeps its previous rides.
                        shareJsonArray = "[]";
                        JSONArray ja_drivers = data.getJSONArray("Share_Ride");
                        shareJsonArray = ja_drivers.toString();
                        shareUtilsList = new ArrayList<>();
                        // Old ride markers are removed before parsing; addShareRidesOnMap clears
                        // the map again once the new list is ready.
                        clearAllMarkers();
                        for (int i = 0; i < ja_drivers.length(); i++) {
                            JSONObject jo_driver = ja_drivers.getJSONObject(i);
                            String Share_Ride_Id = jo_driver.getString("Share_Ride_Id");
                            String Start_Latitude = jo_driver.getString("Start_Latitude");
                            String Start_Longitude = jo_driver.getString("Start_Longitude");
                            String Start_Address = jo_driver.getString("Start_Address");
                            String Stop_Latitude = jo_driver.getString("Stop_Latitude");
                            String Stop_Longitude = jo_driver.getString("Stop_Longitude");
                            String Stop_Address = jo_driver.getString("Stop_Address");
                            String Start_Date = jo_driver.getString("Start_Date");
                            String Start_Time = jo_driver.getString("Start_Time");
                            String Seats_Offer = jo_driver.getString("Seats_Offer");
                            String Latitude = jo_driver.getString("Latitude");
                            String Longitude = jo_driver.getString("Longitude");
                            // Each leg holds latitude, longitude and address in its own
                            // ShareUtils, kept in the ride's legs list.
                            ArrayList<ShareUtils> legsUtilsList = new ArrayList<>();
                            JSONArray ja_leg = jo_driver.getJSONArray("Share_Ride_Legs");
                            for (int j = 0; j < ja_leg.length(); j++) {
                                JSONObject jo_vehicle = ja_leg.getJSONObject(j);
                                String legs_Latitude = jo_vehicle.getString("Latitude");
                                String legs_Longitude = jo_vehicle.getString("Longitude");
                                String legs_Address = jo_vehicle.getString("Address");
                                ShareUtils utils = new ShareUtils();
                                utils.setLatitude(legs_Latitude);
                                utils.setLongitude(legs_Longitude);
                                utils.setAddress(legs_Address);
                                legsUtilsList.add(utils);
                            }
                            ShareUtils sutils = new ShareUtils();
                            sutils.setShare_Ride_Id(Share_Ride_Id);
                            sutils.setStart_Latitude(Start_Latitude);
                            sutils.setStart_Longitude(Start_Longitude);
                            sutils.setStart_Address(Start_Address);
                            sutils.setStop_Latitude(Stop_Latitude);
                            sutils.setStop_Longitude(Stop_Longitude);
                            sutils.setStop_Address(Stop_Address);
                            sutils.setStart_Date(Start_Date);
                            sutils.setStart_Time(Start_Time);
                            sutils.setLegsList(legsUtilsList);
                            sutils.setSeats_Offer(Seats_Offer);
                            // The "Latitude" and "Longitude" keys of a ride are stored as the user
                            // position and drawn with the vehicle image.
                            sutils.setUserLatitude(Latitude);
                            sutils.setUserLongitude(Longitude);
                            shareUtilsList.add(sutils);
                        }
                        addShareRidesOnMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            addShareRidesOnMap();
        }
    }

    /**
     * When rides exist, clears the whole map and rebuilds ride markers and routes. In every case
     * it ends by re-adding the pickup and drop markers, because mMap.clear() removes them too.
     */
    private void addShareRidesOnMap() {
        if (shareUtilsList != null && shareUtilsList.size() != 0) {
            if (mMap != null) {
                mMap.clear();
            }
            shareMakerList = new ArrayList<>();
            shareLegsMakerList = new ArrayList<>();
            for (int i = 0; i < shareUtilsList.size(); i++) {
                String Start_Latitude = shareUtilsList.get(i).getStart_Latitude();
                String Start_Longitude = shareUtilsList.get(i).getStart_Longitude();
                String Start_Address = shareUtilsList.get(i).getStart_Address();
                String Stop_Latitude = shareUtilsList.get(i).getStop_Latitude();
                String Stop_Longitude = shareUtilsList.get(i).getStop_Longitude();
                String Stop_Address = shareUtilsList.get(i).getStop_Address();
                String Latitude = shareUtilsList.get(i).getUserLatitude();
                String Longitude = shareUtilsList.get(i).getUserLongitude();
                ArrayList<ShareUtils> legsList = shareUtilsList.get(i).getLegsList();
                LatLng startLatLng = null, endLatLng = null, legLatLng;
                // Coordinates arrive as strings. An empty string skips that marker, and a start or
                // stop that is skipped also prevents the route for that ride.
                if (!Start_Latitude.equals("") && !Start_Longitude.equals("")) {
                    startLatLng = new LatLng(Double.valueOf(Start_Latitude), Double.valueOf(Start_Longitude));
                    Marker shareMarker = mMap.addMarker(new MarkerOptions()
                            .position(startLatLng).draggable(false).title("Start Location")
                            .snippet(Start_Address)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pick_marker)));
                    shareMakerList.add(shareMarker);
                }
                // Current position of the sharing driver
                if (!Latitude.equals("") && !Longitude.equals("")) {
                    LatLng latLng = new LatLng(Double.valueOf(Latitude), Double.valueOf(Longitude));
                    // Vehicle_Bitmap is set only when a real vehicle is selected, and rides are
                    // requested only in that case, so it is filled before this runs.
                    Bitmap bMap = Bitmap.createScaledBitmap(Vehicle_Bitmap, 80, 80, false);
                    Marker shareMarker = mMap.addMarker(new MarkerOptions()
                            .position(latLng).draggable(false)
                            .icon(BitmapDescriptorFactory.fromBitmap(bMap)));
                    shareMakerList.add(shareMarker);
                }
                if (!Stop_Latitude.equals("") && !Stop_Longitude.equals("")) {
                    endLatLng = new LatLng(Double.valueOf(Stop_Latitude), Double.valueOf(Stop_Longitude));
                    Marker shareMarker = mMap.addMarker(new MarkerOptions()
                            .position(endLatLng).draggable(false).title("Stop Location")
                            .snippet(Stop_Address)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_drop_marker)));
                    shareMakerList.add(shareMarker);
                }
                ArrayList<LatLng> legsLatLngList = new ArrayList<>();
                if (legsList.size() != 0) {
                    for (int j = 0; j < legsList.size(); j++) {
                        String legsLatitude = legsList.get(j).getLatitude();
                        String legsLongitude = legsList.get(j).getLongitude();
                        String legsAddress = legsList.get(j).getAddress();
                        // Leg markers use hue 270 and are titled "Legs Location" plus a 1-based
                        // index with no space, for example "Legs Location2".
                        if (!legsLatitude.equals("") && !legsLongitude.equals("")) {
                            legLatLng = new LatLng(Double.valueOf(legsLatitude), Double.valueOf(legsLongitude));
                            legsLatLngList.add(legLatLng);
                            Marker shareLegsMarker = mMap.addMarker(new MarkerOptions()
                                    .position(legLatLng).draggable(false).title("Legs Location" + String.valueOf(j + 1))
                                    .snippet(legsAddress).icon(BitmapDescriptorFactory.defaultMarker(270.0f)));
                            shareLegsMakerList.add(shareLegsMarker);
                        }
                    }
                }
                // The route runs from start to stop through the parsed leg points, in one of the
                // six colors; pos advances only when a route is actually drawn.
                if (startLatLng != null && endLatLng != null) {
                    new DrawRouteMap(this, mMap, startLatLng, endLatLng, COLORS[pos], legsLatLngList);
                    // Cycle through the route colors
                    if (pos == 5) {
                        pos = 0;
                    } else {
                        pos++;
                    }
                }
            }
        }

        addMarker(pickLatLng, true);
        addMarker(destLatLng, false);
    }

    /**
     * Removes the ride markers through both lists and then clears the map, which also drops the
     * pickup and drop markers and any routes. They are added back only if their points are still
     * set.
     */
    private void clearAllMarkers() {
        for (Marker marker : shareLegsMakerList) {
            marker.remove();
        }
        shareLegsMakerList.clear();
        for (Marker marker : shareMakerList) {
            marker.remove();
        }
        shareMakerList.clear();
        if (mMap != null) {
            mMap.clear();
        }
        // After the clear, these calls redraw the pickup and drop markers and, when both points
        // are known, the route between them.
        addMarker(pickLatLng, true);
        addMarker(destLatLng, false);
    }

}
