/*
 * Runs the passenger's ride-request map screen. The user sets a pickup and an optional drop point
 * by tapping the map, dragging markers, searching addresses, picking a favourite, or taking the
 * first device location fix. The user also picks a vehicle type from a list fetched from the
 * server, and nearby drivers of that type appear as markers. The fields pickLatLng, destLatLng,
 * Select_Vehicle_Id and driverVehicleList carry state between the handlers. Most location changes
 * assign a field, refetch drivers through getDriversVehicle, and redraw markers and the route
 * through addMarker. Booking buttons check those fields, may first ask the server (booking check,
 * discount codes, instant booking), and then start a booking screen with the locations, vehicle,
 * tariff and free drivers as intent extras.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.ixbera.app.Adapters.CodeAdapter;
import com.ixbera.app.Adapters.VehicleAdapter;
import com.ixbera.app.DataUtils.CodeUtils;
import com.ixbera.app.DataUtils.DriverVehicleUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint check on setText calls given literal or concatenated text, such as the
 * vehicle status line built in getDriversVehicle.
 */
@SuppressLint("SetTextI18n")
public class PassengerMapActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {


    /**
     * Looked up in onCreate only so that getMapAsync can deliver the GoogleMap.
     */
    SupportMapFragment mapFragment;
    /**
     * Stays null until the getMapAsync callback in onCreate runs, so addMarker and the click
     * handlers test it before touching the map.
     */
    GoogleMap mMap;

    ImageView ivCurrent;
    ImageView ivCloseDest;
    ImageView ivBackDest;
    /**
     * Shows the pickup address. It is filled by reverse geocoding in addMarker and
     * onLocationChanged, or from the favourite's "addr" extra.
     */
    TextView edtLocation;
    /**
     * Shows the drop address. ivCloseDest empties it together with destLatLng.
     */
    TextView edtDest;
    /**
     * Filled by getVehicleList. Position 0 is always a placeholder whose vehicle id is "0".
     */
    Spinner spVehicle;
    /**
     * Shows one of three texts: the sel_vehicle prompt, the driver_busy text when a fetch returns
     * no drivers, or "<vehicle name> is <time> away".
     */
    TextView tvVehicleStatus;
    Button btnBookNow;
    Button btnBookLater;
    ImageView ivRefresh;
    /**
     * ivCustom opens CustomRideActivity to choose brand and model filters. ivPackage starts the
     * checked booking flow with scho set to true. Both stay hidden until a real vehicle is
     * selected and Home_Name and Home_Id allow them.
     */
    ImageView ivCustom;
    TextView ivPackage;

    /**
     * Read from the launch intent. It is sent to the server to choose the vehicle list and driver
     * search, and it is compared against three fixed names to change how booking starts.
     */
    String Home_Name;
    /**
     * Read from the launch intent. The code branches on the values "1", "3" and "4" throughout:
     * instant booking, skipping the driver fetch, and which booking screen opens.
     */
    String Home_Id;

    /**
     * onActivityResult only logs when this request code comes back.
     */
    private static final int REQUEST_SELECT_PLACE = 105;
    /**
     * Selects the field that the next autocomplete or favourite result fills: true for pickup,
     * false for destination. It is set just before either screen is launched.
     */
    boolean isPickUp;

    // Marker
    Marker pickMarker;
    /**
     * These hold the markers on screen. While pickMarker is null a map tap places the pickup, then
     * while destMarker is null it places the destination. After both exist, a tap only shows a
     * toast.
     */
    Marker destMarker;

    /**
     * The device location from onLocationChanged. It stays null until the first fix, and ivCurrent
     * copies it into the pickup.
     */
    LatLng currentLatLng;
    /**
     * The chosen pickup. Driver and instant-booking requests send it as empty strings when it is
     * null, and booking intents carry it as an extra.
     */
    LatLng pickLatLng;
    /**
     * The optional drop point, where null means none. Book Later and the package button require it
     * only when Home_Id is "3". Book Now uses it to decide whether to ask for discount codes.
     */
    LatLng destLatLng;

    /**
     * Built only when fine location permission is held, or below API 23. Otherwise it stays null
     * and no location fix arrives.
     */
    GoogleApiClient mGoogleApiClient;

    // Custom PR
    int OPEN_CUSTOM = 205;

    // Current Location
    private final int REQUEST_LOCATION = 10001;

    // Autocomplete
    final int AUTOCOMPLETE_REQUEST_CODE = 989;

    // Custom PR
    String Vehicle_Brand = "";
    /**
     * Brand and model filters returned by CustomRideActivity. Every later driver fetch sends them,
     * as empty strings until they are set.
     */
    String Brand_Model = "";

    // Vehicle
    String Select_Vehicle_Id = "0";
    /**
     * The Select_* values are copied from the spinner row on each selection. A Select_Vehicle_Id
     * of "0" means no vehicle; every booking button and getDriversVehicle check for it.
     */
    String Select_Vehicle_Name = "0";
    String Select_Vehicle_Image = "0";
    String Select_Tariff_Id= "0";
    /**
     * Map icon for free drivers, taken from the selected spinner row's ivVehicleMap image, with
     * ic_select_ride as the fallback.
     */
    Bitmap Vehicle_Bitmap;
    /**
     * Map icon for busy drivers, taken from the selected row's ivVehicleBusy image, with the same
     * fallback.
     */
    Bitmap Vehicle_Busy_Bitmap;
    /**
     * Holds the driver markers drawn by addVehiclesOnMap, which swaps in a new list each run.
     * clearAllVehicleMarkers removes the markers held in it.
     */
    ArrayList<Marker> driverVehicleMakerList = new ArrayList<>();

    // Driver List
    ArrayList<DriverVehicleUtils> driverVehicleList;
    /**
     * Flag from prefs. Only "1" tags driver markers with the driver's user id as snippet, and only
     * then can tapping a driver open DriverDetailsActivity.
     */
    String Driver_Details_Show;

    /**
     * Container for the two instant-booking images. setIB decides whether it is shown.
     */
    LinearLayout layoutIB;
    ImageView ivIB1;
    ImageView ivIB2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_map);


        // Both extras are required: equals is called on Home_Name and Home_Id with no null check,
        // here, in setIB and in the click handlers.
        Home_Name = getIntent().getStringExtra("Home_Name");
        Home_Id = getIntent().getStringExtra("Home_Id");


        // Map
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        ivCurrent = findViewById(R.id.ivCurrent);
        ivCloseDest = findViewById(R.id.ivCloseDest);
        ivBackDest = findViewById(R.id.ivBackDest);
        edtLocation = findViewById(R.id.edtLocation);
        edtDest = findViewById(R.id.edtDest);
        spVehicle = findViewById(R.id.spVehicle);
        tvVehicleStatus = findViewById(R.id.tvVehicleStatus);
        btnBookNow = findViewById(R.id.btnBookNow);
        btnBookLater = findViewById(R.id.btnBookLater);
        ivRefresh = findViewById(R.id.ivRefresh);
        ivCustom = findViewById(R.id.ivCustom);
        ivPackage = findViewById(R.id.ivPackage);

        layoutIB = findViewById(R.id.layoutIB);
        ivIB1 = findViewById(R.id.ivIB1);
        ivIB2 = findViewById(R.id.ivIB2);

        // Both start hidden and become visible only in the spinner listener once a real vehicle is
        // picked. For "Scholar Transport" only the label changes here.
        ivPackage.setVisibility(View.GONE);
        ivCustom.setVisibility(View.GONE);
        if (Home_Name.equals("Scholar Transport")) {
            ivPackage.setText("Select Fixed Rate Package");
        }

        // setIB reads layoutIB, ivIB1, ivIB2 and Home_Id, so it has to run after the findViewById
        // calls and the intent reads above.
        setIB();


        // Driver Details Show
        Driver_Details_Show = new SharedPrefs(this).getDataPage1("Driver_Details_Show");
        // An empty stored flag counts as "0", so driver markers then carry no snippet and cannot
        // open driver details.
        Driver_Details_Show = Driver_Details_Show.equals("") ? "0" : Driver_Details_Show;


        // Map
        mapFragment.getMapAsync(googleMap -> {
            // Every listener that needs the map is registered inside this callback, so none runs
            // while mMap is null.
            mMap = googleMap;

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);

            // permission google client
            if (Build.VERSION.SDK_INT >= 23) {
                // Before API 23 the permission comes with installation, so the client is always
                // built. From 23 on it is built only if fine location is already granted; no
                // permission request is made here, so without it there is no automatic fix.
                if (ContextCompat.checkSelfPermission(PassengerMapActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            } else {
                buildGoogleApiClient();
            }


            // On Map Click
            mMap.setOnMapClickListener(latLng -> {
                // The tapped point is assigned before getDriversVehicle so the request uses it.
                // addMarker then stores it again, draws the marker and geocodes its address.
                if (pickMarker == null) {
                    pickLatLng = latLng;
                    getDriversVehicle(false);
                    addMarker(latLng, true);
                } else if (destMarker == null) {
                    destLatLng = latLng;
                    getDriversVehicle(false);
                    addMarker(latLng, false);

                } else {
                    Toast.makeText(this, "To change your pickup or destination please drag markers", Toast.LENGTH_LONG).show();
                }
            });


            //  Marker Click
            mMap.setOnMarkerClickListener(marker -> {

                // Returning true for the pickup and destination markers stops the map's default
                // handling, which opens the info window and moves the camera.
                if (marker != pickMarker && marker != destMarker) {
                    // A snippet marks a driver marker, and only addDriverVehicleMarker sets one.
                    // The driver is found by matching the snippet against each User_Id in
                    // driverVehicleList. Markers without a snippet return false, so the map's
                    // default handling applies to them.
                    if (marker.getSnippet() != null) {

                        // Show Driver Details on Click
                        if (driverVehicleList != null && driverVehicleList.size() != 0
                                && Driver_Details_Show.equals("1")) {
                            for (int i = 0; i < driverVehicleList.size(); i++) {
                                String userId = driverVehicleList.get(i).getUser_Id();
                                String available = driverVehicleList.get(i).getAvailable();

                                if (marker.getSnippet().equals(userId)) {
                                    // A free driver opens DriverDetailsActivity with a one-element
                                    // list holding only that driver, plus the current pickup,
                                    // drop, vehicle and tariff. A busy driver only gets a toast.
                                    if (available.equals("1")) {
                                        ArrayList<DriverVehicleUtils> driverId = new ArrayList<>();
                                        driverId.add(driverVehicleList.get(i));
                                        Intent intent = new Intent(PassengerMapActivity.this, DriverDetailsActivity.class);
                                        intent.putExtra("Request", true);
                                        intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                                        intent.putExtra("Pick_Location", pickLatLng);
                                        intent.putExtra("Drop_Location", destLatLng);
                                        intent.putParcelableArrayListExtra("Driver_Id", driverId);
                                        intent.putExtra("Home_Id", Home_Id);
                                        intent.putExtra("Tariff_Id", Select_Tariff_Id);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(this, "This Driver is Busy", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }


                return true;
            });


            // Marker Drag
            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker arg0) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // clear removes every marker and line on the map, driver markers included.
                    // Pickup and destination are therefore redrawn below, and drivers return when
                    // the getDriversVehicle response arrives.
                    mMap.clear();
                    // A marker matches by its stored reference or by the title addMarker gives it.
                    // addMarker skips a null destination, so redrawing both is harmless when only
                    // a pickup exists.
                    if (marker == pickMarker || marker.getTitle().equals("Pickup Location")) {
                        pickLatLng = marker.getPosition();
                        getDriversVehicle(false);
                        addMarker(pickLatLng, true);
                        addMarker(destLatLng, false);
                    }

                    if (marker == destMarker || marker.getTitle().equals("Destination Location")) {
                        destLatLng = marker.getPosition();
                        getDriversVehicle(false);
                        addMarker(pickLatLng, true);
                        addMarker(destLatLng, false);
                        // Only a destination drag redraws the previous driver list at once; after
                        // a pickup drag, drivers reappear only with the fetch response.
                        addVehiclesOnMap();
                    }

                }

                @Override
                public void onMarkerDragStart(Marker arg0) {
                }
            });

        });


        // Back
        ivBackDest.setOnClickListener(v -> onBackPressed());

        // Current Location
        ivCurrent.setOnClickListener(view -> {

            // Before the first fix currentLatLng is null. pickLatLng then becomes null, the fetch
            // sends empty pickup values, and addMarker draws no pickup marker.
            if (mMap != null) mMap.clear();
            pickLatLng = currentLatLng;
            getDriversVehicle(false);
            addMarker(currentLatLng, true);
            addMarker(destLatLng, false);
        });


        // Destination
        edtDest.setOnClickListener(v -> {
            // The flag is set before launching so onActivityResult knows the chosen place is the
            // destination.
            isPickUp = false;
            placeAutoNew();
        });

        // Pick up
        edtLocation.setOnClickListener(v -> {
            isPickUp = true;
            placeAutoNew();
        });


        // Remove Destination
        ivCloseDest.setOnClickListener(v -> {
            // The map is cleared and the old driver list redrawn first. Then destLatLng and
            // destMarker are nulled, so the fetch sends empty drop values and the next map tap
            // places a new destination. The pickup is redrawn last because clear removed it.
            edtDest.setText("");

            if (mMap != null) mMap.clear();
            addVehiclesOnMap();

            destLatLng = null;
            destMarker = null;
            getDriversVehicle(false);
            addMarker(pickLatLng, true);

        });


        // Get Vehicle List
        getVehicleList(Home_Name);

        // Refresh
        ivRefresh.setOnClickListener(v -> {
            // Refresh needs a real vehicle. It refetches drivers with the progress indicator
            // shown.
            if (Select_Vehicle_Id.equals("0")) {
                Toast.makeText(this, "Please Select Vehicle", Toast.LENGTH_LONG).show();
            } else {
                getDriversVehicle(true);
            }

        });


        // Scholar Package
        ivPackage.setOnClickListener(v -> {
            // Runs the same checks as Book Later, and requires a drop only when Home_Id is "3". On
            // success checkBookLater(true) runs, and its paths send Book_Later false.
            if (Select_Vehicle_Id.equals("0")) {
                Toast.makeText(this, "Please Select Vehicle", Toast.LENGTH_LONG).show();
            } else if (pickLatLng == null) {
                Toast.makeText(this, "Please Select Pick Location", Toast.LENGTH_LONG).show();
            } else if (destLatLng == null && Home_Id.equals("3")) {
                Toast.makeText(this, "Please Select Drop Location", Toast.LENGTH_LONG).show();
            } else {
                checkBookLater(true);
            }
        });


        // Book Later
        btnBookLater.setOnClickListener(v -> {
            // Needs a real vehicle and a pickup. A drop is needed only when Home_Id is "3".
            if (Select_Vehicle_Id.equals("0")) {
                Toast.makeText(this, "Please Select Vehicle", Toast.LENGTH_LONG).show();
            } else if (pickLatLng == null) {
                Toast.makeText(this, "Please Select Pick Location", Toast.LENGTH_LONG).show();
            } else if (destLatLng == null && Home_Id.equals("3")) {
                Toast.makeText(this, "Please Select Drop Location", Toast.LENGTH_LONG).show();
            } else {
                // These three names skip the server check and open BookLaterActivity directly with
                // Book_Later false. Other homes go through checkBookLater(false), whose success
                // paths send Book_Later true.
                if (Home_Name.equals("Scholar Transport") ||
                        Home_Name.equals("Group Trips") ||
                        Home_Name.equals("Flight")) {

                    Intent intent1 = new Intent(this, BookLaterActivity.class);
                    intent1.putExtra("Vehicle_Id", Select_Vehicle_Id);
                    intent1.putExtra("Pick_Location", pickLatLng);
                    intent1.putExtra("Drop_Location", destLatLng);
                    intent1.putExtra("Vehicle_Image", Select_Vehicle_Image);
                    intent1.putExtra("Vehicle_Name", Select_Vehicle_Name);
                    intent1.putExtra("Home_Id", Home_Id);
                    intent1.putExtra("Book_Later", false);
                    startActivity(intent1);

                } else {
                    checkBookLater(false);
                }
            }

        });


        // Book Now
        btnBookNow.setOnClickListener(v -> {
            // Book Now also needs at least one driver from the last fetch. That list may hold only
            // busy drivers, and callBookNow then passes an empty filtered list.
            if (Select_Vehicle_Id.equals("0")) {
                Toast.makeText(this, "Please Select Vehicle", Toast.LENGTH_LONG).show();
            } else if (pickLatLng == null) {
                Toast.makeText(this, "Please Select Pick Location", Toast.LENGTH_LONG).show();
            } else if (driverVehicleList == null || driverVehicleList.size() == 0) {
                Toast.makeText(this, "Please Select Other Vehicle", Toast.LENGTH_LONG).show();
            } else {
                // With a drop set, discount codes are fetched first. Without one, booking starts
                // directly with an empty code and discount id "0".
                if (destLatLng != null) {
                    getDiscountCode();
                } else {
                    callBookNow("","0");
                }
            }
        });



        // Custom PR
        ivCustom.setOnClickListener(v -> {
            // Passes the current brand and model filters. The result returns under OPEN_CUSTOM and
            // triggers a fresh driver fetch.
            if (Select_Vehicle_Id.equals("0")) {
                Toast.makeText(this, "Please Select Vehicle", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, CustomRideActivity.class);
                intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                intent.putExtra("Vehicle_Brand", Vehicle_Brand);
                intent.putExtra("Brand_Model", Brand_Model);
                startActivityForResult(intent, OPEN_CUSTOM);
            }

        });

        // getDriversVehicle returns early for Home_Id "3", so no driver data ever exists for it.
        // This is why Book Now, refresh and the status line are hidden and Book Later takes the
        // book_co label.
        if (Home_Id.equals("3")) {
            btnBookNow.setVisibility(View.GONE);
            ivRefresh.setVisibility(View.GONE);
            tvVehicleStatus.setVisibility(View.GONE);
            btnBookLater.setText(getString(R.string.book_co));
        } else {
            btnBookNow.setVisibility(View.VISIBLE);
            ivRefresh.setVisibility(View.VISIBLE);
            tvVehicleStatus.setVisibility(View.VISIBLE);
            btnBookLater.setText(getString(R.string.book_later));
        }

        // Both icons open FavoriteActivity. The icon tapped decides whether the chosen favourite
        // fills the pickup or the destination.
        findViewById(R.id.ivFav).setOnClickListener(v -> {
            isPickUp = true;
            openFav();
        });
        findViewById(R.id.ivFav1).setOnClickListener(v -> {
            isPickUp = false;
            openFav();
        });




    }



    /*************************************************************************************************************
     *      Instant Booking
     **************************************************************************************************************/

    // Instant Booking
    private void setIB() {
        // The two image file names come from page prefs and the IB flag from user data. All three
        // values are compared or concatenated, so missing entries show up as those strings.
        String Ib1_Img = new SharedPrefs(this).getDataPage1("IB_1_Img");
        String Ib2_Img = new SharedPrefs(this).getDataPage1("IB_2_Img");
        String IBShow = new SharedPrefs(this).getUserData("IB");

        // User Enable
        if (Home_Id.equals("1")) {
            // The images are shown only when Home_Id is "1" and the user's IB flag is "1". In
            // every other case the row is hidden.
            if (IBShow.equals("1")) {
                layoutIB.setVisibility(View.VISIBLE);
                // The URL is the SETTINGS_IMAGES base followed by the stored file name. The logo
                // loads as a thumbnail, so the slot shows it until the remote image arrives.
                Glide.with(this).load(Services.SETTINGS_IMAGES + Ib1_Img).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivIB1);
                Glide.with(this).load(Services.SETTINGS_IMAGES + Ib2_Img).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivIB2);
            } else {
                layoutIB.setVisibility(View.GONE);
            }
        } else {
            layoutIB.setVisibility(View.GONE);
        }



        // The listeners are attached whatever the visibility, but a GONE row cannot be tapped.
        // Each image sends its own Instant_Booking type.
        ivIB1.setOnClickListener(v -> instantBooking("IB1"));
        ivIB2.setOnClickListener(v -> instantBooking("IB2"));

    }





    /*************************************************************************************************************
     *      Google Client Build
     **************************************************************************************************************/


    private synchronized void buildGoogleApiClient() {

        // The client gets only the location API and the connection callbacks. connect returns at
        // once and onConnected later starts location updates, while gps runs immediately to check
        // whether GPS is on.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }


    // GPs
    public void gps() {
        // Only the GPS provider is checked. A thrown exception leaves enabled false, which leads
        // to enableLoc just as switched-off GPS does.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        try {
            if (manager != null) {
                enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!enabled) {

            enableLoc();


        }
    }


    /**
     * Does nothing when the client was never built. Otherwise it asks Play services to check the
     * location settings against a high-accuracy request.
     */
    private void enableLoc() {

        if (mGoogleApiClient != null) {

            mGoogleApiClient.connect();
            // This request, with a 30000 ms interval and 5000 ms fastest interval, is used only
            // for the settings check. The updates themselves use the request built in onConnected.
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
                // SUCCESS and SETTINGS_CHANGE_UNAVAILABLE do nothing. Only RESOLUTION_REQUIRED
                // shows the system dialog, whose result comes back under REQUEST_LOCATION. A
                // SendIntentException is swallowed, so a dialog that fails to show goes unnoticed.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {

                            status.startResolutionForResult(PassengerMapActivity.this, REQUEST_LOCATION);

                        } catch (IntentSender.SendIntentException e) {

                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            });


        }


    }


    /**
     * Left empty. Location updates are requested only from onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onDestroy() {
        // The client and this listener are handed to Services.releaseLocation before the activity
        // is torn down. The client is null when it was never built.
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A 100 ms interval at balanced power gives a quick first fix. Because onLocationChanged
        // unsubscribes right away, only one fix is used per connection.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(100)
                .setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // requestLocationUpdates needs the permission, so it is checked again here even though the
        // client is built only when it was granted.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }


    }

    @Override
    public void onLocationChanged(Location location) {

        location.setProvider(LocationManager.GPS_PROVIDER);
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        // The first fix becomes both the current location and the pickup. addMarker(position,
        // true) replaces any pickup chosen before the fix arrived. No driver fetch happens here.
        currentLatLng = position;
        // The field is filled from this lookup. addMarker then geocodes the same point again and
        // writes the same text.
        String currentAdd = getAddressFromLatLng(currentLatLng);
        edtLocation.setText(currentAdd);
        addMarker(position, true);
        Log.e("place_addr", currentAdd);

        // Unsubscribing after the first fix makes this a one-shot reading. Another fix comes only
        // if onConnected runs again.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }


    /*************************************************************************************************************
     *      Auto Complete
     **************************************************************************************************************/



    private void placeAutoNew() {

        // Initialize the SDK
        if (!Places.isInitialized()) {
            // The Places SDK is initialised once per process with the map key from resources.
            // Later calls skip this.
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_map_api_key));
        }

        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME);

        // Start the autocomplete intent.
        Intent intent2 = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .setCountry("LK") //only shows Sri Lanka places
                .build(this);

        // The result comes back to onActivityResult under AUTOCOMPLETE_REQUEST_CODE. Of the
        // requested fields, only LAT_LNG drives the map; name and id are only logged.
        startActivityForResult(intent2, AUTOCOMPLETE_REQUEST_CODE);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is tested in its own if, except that OPEN_CUSTOM is an else-if of
        // REQUEST_SELECT_PLACE. Since the codes differ, a result matches at most one branch.
        super.onActivityResult(requestCode, resultCode, data);

        /************************************************************************
         *   Auto Complete
         ************************************************************************/

        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The place's coordinates are used and its address text is rebuilt by reverse
                // geocoding instead of using the ADDRESS field.
                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.e("SEARCH", "Place: " + place.getName() + ", " + place.getId());
                LatLng position = place.getLatLng();
                String addr = getAddressFromLatLng(position);

                // Clearing drops the driver markers too. addVehiclesOnMap restores them at once
                // from the last list, and the fetch response refreshes them afterwards.
                if (mMap != null) mMap.clear();
                if (isPickUp) {
                    pickLatLng = position;
                    edtLocation.setText(addr);
                } else {
                    destLatLng = position;
                    edtDest.setText(addr);
                }
                // The field is assigned above, before this fetch, so the request carries the new
                // point.
                getDriversVehicle(false);
                addMarker(pickLatLng, true);
                addMarker(destLatLng, false);
                addVehiclesOnMap();


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.e("SEARCH", status.getStatusMessage());
            } else if (resultCode == RESULT_CANCELED) {
                Log.e("SEARCH", "Cancel");
            }
        }

        /************************************************************************
         *   Select Place
         ************************************************************************/

        if (requestCode == REQUEST_SELECT_PLACE) {
            // Only logs; this code triggers no other action.
            Log.e("SEARCH", "Cancel");
        }


        /************************************************************************
         *   Open Custom
         ************************************************************************/


        else if (requestCode == OPEN_CUSTOM) {
            if (resultCode == RESULT_OK) {
                // The extras become filters for every later fetch; getDriversVehicle sends a null
                // filter as an empty string.
                Vehicle_Brand = data.getStringExtra("Vehicle_Brand");
                Brand_Model = data.getStringExtra("Brand_Model");
                getDriversVehicle(true);
            }
        }


        /************************************************************************
         *   OPEN_LOC
         ************************************************************************/

        if (requestCode == 3030) {
            // FavoriteActivity returns "addr" and "latLng". The text comes from "addr" without
            // geocoding. The one-argument addMarker decides the side from isPickUp and removes
            // only the marker it replaces, since the map is not cleared here.
            if (resultCode == RESULT_OK) {
                String addr = data.getStringExtra("addr");
                LatLng latLng = data.getParcelableExtra("latLng");

                if (isPickUp) {
                    pickLatLng = latLng;
                    edtLocation.setText(addr);
                } else {
                    destLatLng = latLng;
                    edtDest.setText(addr);
                }
                addMarker(latLng);
                getDriversVehicle(false);

            }
        }
    }


    /*************************************************************************************************************
     *      Get Address from Latlng
     **************************************************************************************************************/
    private String getAddressFromLatLng(LatLng latLng) {
        // Reverse geocodes to at most one result. Any failure ends in the catch and returns "",
        // including a network error or an empty result list, where get(0) throws.
        String address = "";
        String residence = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

            // With a single line (max index 0), the text is built as line, locality, admin area,
            // country and postal code, e.g. L, C, A, N-P. With more lines they are joined by ", ":
            // lines A, B, C with max index 2 give "A, B, C".
            if (addresses.get(0).getMaxAddressLineIndex() == 0) {
                residence = addresses.get(0).getAddressLine(0);
                residence += ", " + addresses.get(0).getLocality();
                residence += ", " + addresses.get(0).getAdminArea();
                residence += ", " + addresses.get(0).getCountryName();
                residence += "-" + addresses.get(0).getPostalCode();
            } else {
                for (int x = 0; x <= addresses.get(0).getMaxAddressLineIndex(); x++) {
                    residence += addresses.get(0).getAddressLine(x);
                    if (x != addresses.get(0).getMaxAddressLineIndex()) {
                        residence += ", ";
                    }
                }
            }

            address = residence;

            return address;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }


    /*************************************************************************************************************
     *      Set Pickup Location Marker
     **************************************************************************************************************/
    public void addMarker(LatLng latLng, boolean pickUp) {
        // A null point or null map skips all marker and camera work, but the route check at the
        // end still runs.
        if (latLng != null && mMap != null) {

            if (pickUp) {
                // The point is stored again so that callers passing it directly, such as
                // onLocationChanged and ivCurrent, update the field too.
                pickLatLng = latLng;
                // The old marker is removed first so only one pickup marker exists. Markers are
                // draggable for the drag listener, and their titles let it recognise them.
                if (pickMarker != null) pickMarker.remove();
                pickMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                // Geocoder.getFromLocation is synchronous, so this call blocks the calling thread
                // until the lookup returns or fails.
                edtLocation.setText(getAddressFromLatLng(latLng));
            } else {
                destLatLng = latLng;
                if (destMarker != null) destMarker.remove();
                destMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                edtDest.setText(getAddressFromLatLng(latLng));
            }


            // The camera centres on the point and zooms in to at least 15. At zoom 12 it animates
            // to 15; at zoom 17 it keeps 17 and only re-centres.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)      // Sets the center of the map to location user
                        .zoom(15f).build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {

                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)      // Sets the center of the map to location user
                        .zoom(mMap.getCameraPosition().zoom).build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }

        // The route is drawn whenever both points are known, even if the marker step above was
        // skipped.
        if (pickLatLng != null && destLatLng != null) {
            new DrawRouteMap(this, mMap, pickLatLng, destLatLng);

        }

    }


    /*************************************************************************************************************
     *      Set Marker on Map from OPEN_Loc
     **************************************************************************************************************/

    public void addMarker(LatLng latLng) {
        // Works like the two-argument addMarker, but isPickUp chooses the side and there is no
        // address lookup, because the caller sets the text from the favourite.
        if (latLng != null && mMap != null) {

            if (isPickUp) {
                pickLatLng = latLng;
                if (pickMarker != null) pickMarker.remove();
                pickMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));

            } else {
                destLatLng = latLng;
                if (destMarker != null) destMarker.remove();
                destMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
            }


            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)      // Sets the center of the map to location user
                        .zoom(15f).build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {

                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)      // Sets the center of the map to location user
                        .zoom(mMap.getCameraPosition().zoom).build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }

        if (pickLatLng != null && destLatLng != null) {
            new DrawRouteMap(this, mMap, pickLatLng, destLatLng);

        }

    }


    /*************************************************************************************************************
     *      Get Vehicle List
     **************************************************************************************************************/

    public void getVehicleList(String Home_Name) {
        // Loads the vehicle types for Home_Name with the progress indicator shown.
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Name", Home_Name);


        new AsyncTaskImage(PassengerMapActivity.this,
                Services.VEHICLE_LIST, params, true, response -> {
            try {
                Log.e("VEH", response);
                JSONObject responseObj = new JSONObject(response);
                JSONArray vehicleArray = responseObj.getJSONArray("Vehicles");
                ArrayList<VehicleUtils> list = new ArrayList<>();

                // dummy
                VehicleUtils dummy = new VehicleUtils();
                // The placeholder sits at position 0 with id "0" and empty icons. The spinner
                // therefore starts on "no vehicle", and every booking action refuses until a real
                // vehicle is picked.
                dummy.setVehicle_Icon("");
                dummy.setVehicle_Icon_Selected("");
                dummy.setVehicle_Icon_Busy("");
                dummy.setVehicle_Id("0");
                dummy.setVehicle_Name("");
                dummy.setTariff_Id("0");
                list.add(dummy);


                for (int i = 0; i < vehicleArray.length(); i++) {
                    JSONObject vehicle = vehicleArray.getJSONObject(i);
                    String Vehicle_Id = vehicle.getString("Vehicle_Id");
                    String Vehicle_Name = vehicle.getString("Vehicle_Name");
                    String Vehicle_Available_Icon = vehicle.getString("Vehicle_Available_Icon");
                    String Vehicle_Icon = vehicle.getString("Vehicle_Icon");
                    String Vehicle_Icon_Selected = vehicle.getString("Vehicle_Icon_Selected");
                    String Vehicle_Icon_Busy = vehicle.getString("Vehicle_Icon_Busy");
                    String Tariff_Id = vehicle.getString("Tariff_Id");

                    VehicleUtils vehicleUtils = new VehicleUtils();
                    // The server returns file names, and the full URLs are formed by prefixing
                    // VEHICLE_IMAGES.
                    vehicleUtils.setVehicle_Icon(Services.VEHICLE_IMAGES + Vehicle_Icon);
                    vehicleUtils.setVehicle_Icon_Selected(Services.VEHICLE_IMAGES + Vehicle_Icon_Selected);
                    vehicleUtils.setVehicle_Icon_Busy(Services.VEHICLE_IMAGES + Vehicle_Icon_Busy);
                    vehicleUtils.setVehicle_Available_Icon(Services.VEHICLE_IMAGES + Vehicle_Available_Icon);
                    vehicleUtils.setVehicle_Id(Vehicle_Id);
                    vehicleUtils.setVehicle_Name(Vehicle_Name);
                    vehicleUtils.setTariff_Id(Tariff_Id);
                    list.add(vehicleUtils);
                }

                VehicleAdapter adapter = new VehicleAdapter(PassengerMapActivity.this, list);
                spVehicle.setAdapter(adapter);

                // The listener captures list, so the spinner position i indexes the parsed vehicle
                // directly, with the placeholder at 0.
                spVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // These fields are updated for every position. Picking the placeholder
                        // resets the vehicle and tariff ids to "0".
                        String vehicleId = list.get(i).getVehicle_Id();
                        Select_Vehicle_Id = vehicleId;
                        Select_Tariff_Id = list.get(i).getTariff_Id();
                        Select_Vehicle_Image = list.get(i).getVehicle_Icon();
                        Select_Vehicle_Name =list.get(i).getVehicle_Name();

                        if (!vehicleId.equals("0")) {

                            // The image views are read from the selected row view. Vehicle_Bitmap
                            // must be set before getDriversVehicle below, because the driver
                            // markers built from that response use it.
                            ImageView ivVehicle = view.findViewById(R.id.ivVehicle);
                            ImageView ivVehicleBusy = view.findViewById(R.id.ivVehicleBusy);
                            ImageView ivVehicleMap = view.findViewById(R.id.ivVehicleMap);

                            try {
                                // If a drawable is null or not a BitmapDrawable, the cast or call
                                // throws. The catch then uses ic_select_ride for both the free and
                                // busy icons.
                                Vehicle_Bitmap =  ((BitmapDrawable) ivVehicleMap.getDrawable()).getBitmap();
                                Vehicle_Busy_Bitmap =  ((BitmapDrawable) ivVehicleBusy.getDrawable()).getBitmap();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Vehicle_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_select_ride)).getBitmap();
                                Vehicle_Busy_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_select_ride)).getBitmap();
                            }

                            Glide.with(PassengerMapActivity.this).load(list.get(i).getVehicle_Icon_Selected()).into(ivVehicle);

                            // Fetches drivers for the new vehicle with the progress indicator
                            // shown.
                            getDriversVehicle(true);


                            // ivPackage and ivCustom show only when Home_Id is not "3" and
                            // Home_Name is not one of the three fixed ones.
                            if (Home_Id.equals("3")) {
                                ivPackage.setVisibility(View.GONE);
                                ivCustom.setVisibility(View.GONE);
                            } else {
                                if (Home_Name.equals("Scholar Transport") ||
                                        Home_Name.equals("Group Trips") ||
                                        Home_Name.equals("Flight")) {
                                    ivPackage.setVisibility(View.GONE);
                                    ivCustom.setVisibility(View.GONE);
                                } else {
                                    ivPackage.setVisibility(View.VISIBLE);
                                    ivCustom.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // For the placeholder, the driver markers are removed from the map,
                            // but driverVehicleList is kept. Book Now still stops at the vehicle
                            // check first.
                            clearAllVehicleMarkers();
                            ivPackage.setVisibility(View.GONE);
                            ivCustom.setVisibility(View.GONE);
                            Vehicle_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_select_ride)).getBitmap();
                            Vehicle_Busy_Bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_select_ride)).getBitmap();
                            tvVehicleStatus.setText(R.string.sel_vehicle);

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


            } catch (Exception e) {
                // A parse failure here leaves the spinner without an adapter, so no vehicle can be
                // picked.
                e.printStackTrace();
            }


        });

    }


    /*************************************************************************************************************
     *      Get Driver Vehicle List
     **************************************************************************************************************/

    public void getDriversVehicle(boolean showProgress) {

        // Home_Id "3" never fetches drivers, since both checks return for it. No selected vehicle
        // also returns. In these cases existing markers and driverVehicleList stay as they are.
        if (Home_Id.equals("3") && destLatLng == null) {
            return;
        }
        if (Home_Id.equals("3")) {
            return;
        }
        if (Select_Vehicle_Id.equals("0")) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Name", Home_Name);

        // Null filters are sent as empty strings.
        params.put("Brand_Model", Brand_Model == null ? "" : Brand_Model);
        params.put("Vehicle_Brand", Vehicle_Brand == null ? "" : Vehicle_Brand);
        params.put("Vehicle_Id", Select_Vehicle_Id);
        // Before any pickup is set, both pickup coordinates are sent as empty strings.
        params.put("Pickup_Latitude", pickLatLng == null ? "" : String.valueOf(pickLatLng.latitude));
        params.put("Pickup_Longitude", pickLatLng == null ? "" : String.valueOf(pickLatLng.longitude));

        if (destLatLng == null) {
            params.put("Drop_Latitude", "");
            params.put("Drop_Longitude", "");
        } else {
            params.put("Drop_Latitude", String.valueOf(destLatLng.latitude));
            params.put("Drop_Longitude", String.valueOf(destLatLng.longitude));
        }

        // The search radius is sent exactly as stored in user data.
        params.put("Max_Radius", new SharedPrefs(this).getUserData("Max_Radius"));


        Log.e("res_drivers", params.toString());
        new AsyncTaskImage(PassengerMapActivity.this,
                Services.DRIVER_VEHICLE, params, showProgress, response -> {
            try {
                Log.e("res_drivers", response);
                JSONObject responseObj = new JSONObject(response);
                // Both "Time" and "Driver_Vehicles" must be present. If either is missing, a
                // JSONException is caught below and the previous list and markers remain.
                String time = responseObj.getString("Time");
                JSONArray vehicleArray = responseObj.getJSONArray("Driver_Vehicles");
                // The list is replaced only after both keys parse, and the old driver markers are
                // removed before the new ones are drawn.
                driverVehicleList = new ArrayList<>();

                // Clear Marker
                clearAllVehicleMarkers();

                if (vehicleArray.length() == 0) {
                    tvVehicleStatus.setText(getString(R.string.driver_busy));
                } else {
                    // For example, vehicle name "Car" with Time "5 min" shows "Car is 5 min away".
                    tvVehicleStatus.setText(Select_Vehicle_Name + " is " + time + " away");
                }

                for (int i = 0; i < vehicleArray.length(); i++) {
                    JSONObject vehicle = vehicleArray.getJSONObject(i);

                    String Latitude = vehicle.getString("Latitude");
                    String Longitude = vehicle.getString("Longitude");
                    String User_Id = vehicle.getString("User_Id");
                    String Available = vehicle.getString("Available");
                    String Commission_Block = vehicle.getString("Commission_Block");
                    // These locals shadow the filter fields of the same name, so the per-driver
                    // brand and model go into the driver object while the filters keep their
                    // values.
                    String Vehicle_Brand = vehicle.getString("Vehicle_Brand");
                    String Brand_Model = vehicle.getString("Brand_Model");
                    String Vehicle_Reg_Number = vehicle.getString("Vehicle_Reg_Number");
                    String Profile_Image = vehicle.getString("Profile_Image");
                    String Login_Type = vehicle.getString("Login_Type");
                    String User_Name = vehicle.getString("User_Name");

                    // The user-images base is added only for the "App" login type; other profile
                    // image values are used as given.
                    if (Login_Type.equals("App")) {
                        Profile_Image = Services.USER_IMAGES + Profile_Image;
                    }

                    DriverVehicleUtils driver = new DriverVehicleUtils();
                    driver.setLatitude(Latitude);
                    driver.setLongitude(Longitude);
                    driver.setAvailable(Available);
                    // The icon is picked by availability from the bitmaps captured at spinner
                    // selection: "1" gets the free icon and any other value the busy icon.
                    driver.setVehicle_Icon(Available.equals("1") ? Vehicle_Bitmap : Vehicle_Busy_Bitmap);
                    driver.setUser_Id(User_Id);
                    driver.setCommission_Block(Commission_Block);
                    driver.setVehicle_Brand(Vehicle_Brand);
                    driver.setBrand_Model(Brand_Model);
                    driver.setVehicle_Reg_Number(Vehicle_Reg_Number);
                    driver.setProfile_Image(Profile_Image);
                    driver.setUser_Name(User_Name);
                    // Each driver is stamped with the selected vehicle id rather than a value from
                    // the response.
                    driver.setVehicle_Id(Select_Vehicle_Id);
                    driverVehicleList.add(driver);
                }

               // Markers are drawn only after the whole list is built. A parse failure part-way
               // through throws to the catch before any marker is drawn.
               addVehiclesOnMap();


            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }


    /**
     * Draws one driver marker and returns it, so addVehiclesOnMap can record it for later removal.
     */
    private Marker addDriverVehicleMarker(LatLng location, Bitmap iconBitmap, String userId) {
        // The icon is scaled to 90 by 90 pixels whatever its source size. The filter argument
        // false means no bilinear smoothing.
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 90, 90, false);

        // The snippet is set only when the flag is "1". The marker click listener treats a snippet
        // as the sign of a driver marker, so without it taps fall to the map's default handling.
        if (Driver_Details_Show.equals("1")) {
            return mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .draggable(false)
                    .snippet(userId)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
        } else {
            return mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
        }
    }

    /**
     * Draws markers from driverVehicleList and records them in a fresh list. It does nothing when
     * the list is null or empty.
     */
    final void addVehiclesOnMap() {
        // Add Vehicle on Map
        if (driverVehicleList != null) {
            if (driverVehicleList.size() != 0) {
                driverVehicleMakerList = new ArrayList<>();
                for (int i = 0; i < driverVehicleList.size(); i++) {
                    String Latitude = driverVehicleList.get(i).getLatitude();
                    String Longitude = driverVehicleList.get(i).getLongitude();
                    Bitmap Vehicle_Icon = driverVehicleList.get(i).getVehicle_Icon();
                    String User_Id = driverVehicleList.get(i).getUser_Id();

                    // Drivers with empty coordinates are skipped. Non-numeric values make
                    // Double.valueOf throw.
                    if (!Latitude.equals("") && !Longitude.equals("")) {
                        LatLng location = new LatLng(Double.valueOf(Latitude), Double.valueOf(Longitude));
                        driverVehicleMakerList.add(addDriverVehicleMarker(location, Vehicle_Icon, User_Id));
                    }

                }
            }
        }

    }

    /**
     * Removes the markers recorded by the most recent addVehiclesOnMap run. The list itself is not
     * emptied.
     */
    final void clearAllVehicleMarkers() {
        for (Marker makerObj : driverVehicleMakerList) {
            makerObj.remove();
        }
    }




   /**
    * Asks the server whether booking may go ahead for this vehicle and home. Status "1" proceeds;
    * anything else shows the server's Message. scho true leads to Book_Later false, and scho false
    * to Book_Later true.
    */
   private void checkBookLater(boolean scho) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Vehicle_Id", Select_Vehicle_Id);
        params.put("Home_Id", Home_Id);


        new AsyncTaskImage(this,
                Services.BOOK_LATER_CHECK, params, true, response -> {
            try {
                JSONObject responseObj = new JSONObject(response);
                String Status = responseObj.getString("Status");
                String Message = responseObj.getString("Message");

                if (Status.equals("1")) {

                    if (scho) {
                        // Home_Id "3" goes to EstimationExpressActivity with the drop, vehicle
                        // details and tariff.
                        if (Home_Id.equals("3")) {
                            Intent intent = new Intent(this, EstimationExpressActivity.class);
                            intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                            intent.putExtra("Pick_Location", pickLatLng);
                            intent.putExtra("Drop_Location", destLatLng);
                            intent.putExtra("Book_Later", false);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Tariff_Id", Select_Tariff_Id);
                            startActivity(intent);
                        } else if (Home_Id.equals("4")) {

                            // Uses driverVehicleList from the last driver fetch, if any. Only free
                            // drivers (Available "1") are passed on.
                            ArrayList<DriverVehicleUtils> driverObj = new ArrayList<>();
                            for (int i = 0; driverVehicleList != null && i < driverVehicleList.size(); i++) {
                                if (driverVehicleList.get(i).getAvailable().equals("1")) {
                                    driverObj.add(driverVehicleList.get(i));
                                }
                            }

                            Intent intent = new Intent(this, BookLaterActivity.class);
                            intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                            intent.putExtra("Pick_Location", pickLatLng);
                            intent.putExtra("Drop_Location", destLatLng);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putParcelableArrayListExtra("Driver_Id", driverObj);
                            intent.putExtra("Book_Later", false);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Tariff_Id", Select_Tariff_Id);
                            startActivity(intent);
                        } else {
                            // Other homes open BookLaterActivity without a driver list or tariff.
                            Intent intent = new Intent(this, BookLaterActivity.class);
                            intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                            intent.putExtra("Pick_Location", pickLatLng);
                            intent.putExtra("Drop_Location", destLatLng);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putExtra("Book_Later", false);
                            startActivity(intent);
                        }
                    } else {
                        if (Home_Id.equals("3")) {
                            Intent intent = new Intent(this, EstimationExpressActivity.class);
                            intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                            intent.putExtra("Pick_Location", pickLatLng);
                            intent.putExtra("Drop_Location", destLatLng);
                            intent.putExtra("Book_Later", true);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Tariff_Id", Select_Tariff_Id);
                            startActivity(intent);
                        } else if (Home_Id.equals("4")) {
                            // Passes only the free drivers from the last fetch, as the scho branch
                            // does. A null list yields an empty one.
                            ArrayList<DriverVehicleUtils> driverObj = new ArrayList<>();
                            for (int i = 0; driverVehicleList != null && i < driverVehicleList.size(); i++) {
                                if (driverVehicleList.get(i).getAvailable().equals("1")) {
                                    driverObj.add(driverVehicleList.get(i));
                                }
                            }
                            Intent intent = new Intent(this, BookLaterActivity.class);
                            intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                            intent.putExtra("Pick_Location", pickLatLng);
                            intent.putExtra("Drop_Location", destLatLng);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putParcelableArrayListExtra("Driver_Id", driverObj);
                            intent.putExtra("Book_Later", true);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Tariff_Id", Select_Tariff_Id);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(this, BookLaterActivity.class);
                            intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
                            intent.putExtra("Pick_Location", pickLatLng);
                            intent.putExtra("Drop_Location", destLatLng);
                            intent.putExtra("Vehicle_Image", Select_Vehicle_Image);
                            intent.putExtra("Vehicle_Name", Select_Vehicle_Name);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putExtra("Book_Later", true);
                            startActivity(intent);
                        }
                    }

                } else {
                    // The server's Message is shown as given.
                    Toast.makeText(this, Message, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // Only JSONException is caught here, so a missing Status or Message key ends the
                // flow silently.
                e.printStackTrace();
            }


        });

    }


    /*************************************************************************************************************
     *      Support Functions
     **************************************************************************************************************/
    // Get Discount Code
    public void getDiscountCode() {
        // Sends the vehicle, the user and the drop point (empty when none). The pickup is not part
        // of this request.
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Vehicle_Id", Select_Vehicle_Id);
        params.put("User_Id",new SharedPrefs(this).getUserId());
        if (destLatLng == null) {
            params.put("Drop_Latitude", "");
            params.put("Drop_Longitude", "");
        } else {
            params.put("Drop_Latitude", String.valueOf(destLatLng.latitude));
            params.put("Drop_Longitude", String.valueOf(destLatLng.longitude));
        }

        Log.e("res_discount", params.toString());
        new AsyncTaskImage(this, Services.DISCOUNT_CODE,
                params, true, response -> {
            try {
                Log.e("res_discount", response);
                JSONObject responseObj = new JSONObject(response);
                // Each coupon needs all seven keys. If any is missing, the catch below swallows
                // the error and no booking screen opens.
                JSONArray couponArray = responseObj.getJSONArray("Discount_Code");
                ArrayList<CodeUtils> list = new ArrayList<>();
                for (int i = 0; i < couponArray.length(); i++) {
                    JSONObject coupon = couponArray.getJSONObject(i);
                    String Discount_Latitude = coupon.getString("Discount_Latitude");
                    String Discount_Longitude = coupon.getString("Discount_Longitude");
                    String Discount_Address = coupon.getString("Discount_Address");
                    String Discount_Description = coupon.getString("Discount_Description");
                    String Code = coupon.getString("Code");
                    String Dis_Amount = coupon.getString("Dis_Amount");
                    String Discount_Id = coupon.getString("Discount_Id");


                    CodeUtils codeUtils = new CodeUtils();
                    codeUtils.setCode(Code);
                    codeUtils.setDiscount_Latitude(Discount_Latitude);
                    codeUtils.setDiscount_Longitude(Discount_Longitude);
                    codeUtils.setDiscount_Address(Discount_Address);
                    codeUtils.setDiscount_Description(Discount_Description);
                    codeUtils.setDis_Amount(Dis_Amount);
                    codeUtils.setDiscount_Id(Discount_Id);

                    list.add(codeUtils);
                }

                // With no codes, booking starts directly with an empty code and id "0". Otherwise
                // the user picks from the dialog.
                if(list.size()==0){
                    callBookNow("","0");
                }else{
                    showCode(list);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        });
    }


    private void showCode(ArrayList<CodeUtils> list) {

        // Pop Button Show
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies the container once
        // setContentView runs.
        View popupView = mInflater.inflate(R.layout.popup_code, null);

        final Dialog dialog1 = new Dialog(this);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout draw its own. Because the dialog is
        // not cancelable, back and outside touches do nothing; only picking a code or closing it
        // moves on, and both lead to callBookNow.
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog1.setCancelable(false);
        dialog1.setContentView(popupView);

        // TextView
        TextView tvCode = popupView.findViewById(R.id.tvCodeTitle);
        RecyclerView rvCode = popupView.findViewById(R.id.rvCode);
        rvCode.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvCode.setLayoutManager(linearLayoutManager);

        CodeAdapter adapter = new CodeAdapter(this, list);
        rvCode.setAdapter(adapter);


        // Picking a code dismisses the dialog and books with that code and its Discount_Id.
        adapter.setListener(position -> {
            dialog1.dismiss();
            String id = list.get(position).getDiscount_Id();
            callBookNow(list.get(position).getCode(),id);
        });

        // Closing counts as booking without a discount: an empty code and id "0".
        popupView.findViewById(R.id.ivClose).setOnClickListener(v -> {
            dialog1.dismiss();
            callBookNow("","0");
        });


        // TextView
        tvCode.setText("\"Congratulations. You are entitled for below discounts based on your Destination. Pls select suitable to apply Discount.\"");

        dialog1.show();
    }


    /**
     * Passes only drivers whose Available is "1" from driverVehicleList. If all are busy the list
     * is empty. Drop_Address "" and IB "0" mark a normal booking, unlike the instant-booking
     * overload.
     */
    private void callBookNow(String code, String id) {
        ArrayList<DriverVehicleUtils> driverObj = new ArrayList<>();
        for (int i = 0; i < driverVehicleList.size(); i++) {
            if (driverVehicleList.get(i).getAvailable().equals("1")) {
                driverObj.add(driverVehicleList.get(i));
            }
        }

        Intent intent = new Intent(this, EstimationTaxiActivity.class);
        intent.putExtra("Vehicle_Id", Select_Vehicle_Id);
        intent.putExtra("Pick_Location", pickLatLng);
        intent.putExtra("Drop_Location", destLatLng);
        intent.putParcelableArrayListExtra("Driver_Id", driverObj);
        intent.putExtra("Home_Id", Home_Id);
        intent.putExtra("Tariff_Id", Select_Tariff_Id);
        intent.putExtra("Drop_Address", "");
        intent.putExtra("Discount_Code", code);
        intent.putExtra("Discount_Id", id);
        intent.putExtra("IB", "0");
        startActivity(intent);
    }

    /**
     * Instant-booking variant. The vehicle, tariff, drop and drop address all come from the server
     * response. The driver list is passed as received with no availability filter, IB is "1", and
     * no discount applies.
     */
    private void callBookNow(ArrayList<DriverVehicleUtils> driverObj, LatLng drop,
                             String dropAdd, String Tariff_Id_In, String Vehicle_Id_In) {


        Intent intent = new Intent(this, EstimationTaxiActivity.class);
        intent.putExtra("Vehicle_Id", Vehicle_Id_In);
        intent.putExtra("Pick_Location", pickLatLng);
        intent.putExtra("Drop_Location", drop);
        intent.putParcelableArrayListExtra("Driver_Id", driverObj);
        intent.putExtra("Home_Id", Home_Id);
        intent.putExtra("Tariff_Id", Tariff_Id_In);
        intent.putExtra("Drop_Address", dropAdd);
        intent.putExtra("Discount_Code", "");
        intent.putExtra("Discount_Id", "0");
        intent.putExtra("IB", "1");
        startActivity(intent);
    }


    /*************************************************************************************************************
     *      Instant Booking
     **************************************************************************************************************/

    private void instantBooking(String type) {
        // type is "IB1" or "IB2" according to which image was tapped in setIB.
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        params.put("Instant_Booking", type);
        params.put("Max_Radius", new SharedPrefs(this).getUserData("Max_Radius"));
        // Without a pickup, both coordinates are sent as empty strings.
        params.put("Pickup_Latitude", pickLatLng == null ? "" : String.valueOf(pickLatLng.latitude));
        params.put("Pickup_Longitude", pickLatLng == null ? "" : String.valueOf(pickLatLng.longitude));

        new AsyncTaskImage(PassengerMapActivity.this,
                Services.INSTANT_BOOKING, params, true, response -> {
            try {
                Log.e("res_drivers", response);
                JSONObject responseObj = new JSONObject(response);
                String Status = responseObj.getString("Status");
                String Message = responseObj.getString("Message");

                // On success the drop coordinates are parsed with Double.valueOf. Empty or
                // non-numeric values throw into the catch-all, so no screen opens.
                if (Status.equals("1")) {
                    String Drop_Latitude = responseObj.getString("Drop_Latitude");
                    String Drop_Longitude = responseObj.getString("Drop_Longitude");
                    String Drop_Address = responseObj.getString("Drop_Address");
                    String Tariff_Id = responseObj.getString("Tariff_Id");
                    String Vehicle_Id = responseObj.getString("Vehicle_Id");

                    JSONArray vehicleArray = responseObj.getJSONArray("Driver_Vehicles");
                    ArrayList<DriverVehicleUtils> list = new ArrayList<>();

                    for (int i = 0; i < vehicleArray.length(); i++) {
                        JSONObject vehicle = vehicleArray.getJSONObject(i);

                        String Latitude = vehicle.getString("Latitude");
                        String Longitude = vehicle.getString("Longitude");
                        String User_Id = vehicle.getString("User_Id");
                        String Available = vehicle.getString("Available");
                        String Commission_Block = vehicle.getString("Commission_Block");
                        String Vehicle_Brand = vehicle.getString("Vehicle_Brand");
                        String Brand_Model = vehicle.getString("Brand_Model");
                        String Vehicle_Reg_Number = vehicle.getString("Vehicle_Reg_Number");
                        String Profile_Image = vehicle.getString("Profile_Image");
                        String Login_Type = vehicle.getString("Login_Type");
                        String User_Name = vehicle.getString("User_Name");
                        // Each driver keeps the Vehicle_Id from its own record, unlike
                        // getDriversVehicle, which stamps the selected vehicle.
                        String Vehicle_Id_In = vehicle.getString("Vehicle_Id");

                        if (Login_Type.equals("App")) {
                            Profile_Image = Services.USER_IMAGES + Profile_Image;
                        }


                        // No icon bitmap is set, since these drivers are passed straight to the
                        // booking screen and never drawn on the map.
                        DriverVehicleUtils driver = new DriverVehicleUtils();
                        driver.setLatitude(Latitude);
                        driver.setLongitude(Longitude);
                        driver.setAvailable(Available);
                        driver.setUser_Id(User_Id);
                        driver.setCommission_Block(Commission_Block);
                        driver.setVehicle_Brand(Vehicle_Brand);
                        driver.setBrand_Model(Brand_Model);
                        driver.setVehicle_Reg_Number(Vehicle_Reg_Number);
                        driver.setProfile_Image(Profile_Image);
                        driver.setUser_Name(User_Name);
                        driver.setVehicle_Id(Vehicle_Id_In);
                        list.add(driver);
                    }


                    LatLng drop = new LatLng(Double.valueOf(Drop_Latitude), Double.valueOf(Drop_Longitude));

                    // This list does not replace driverVehicleList and changes nothing on the map.
                    callBookNow(list, drop, Drop_Address, Tariff_Id, Vehicle_Id);

                } else {
                    Toast.makeText(this, Message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        });

    }




    // Open Fav
    private void openFav() {
        // The result returns under request code 3030. The caller sets isPickUp first, and
        // onActivityResult uses it to pick the side.
        Intent intent = new Intent(this, FavoriteActivity.class);
        startActivityForResult(intent, 3030);
    }

}
