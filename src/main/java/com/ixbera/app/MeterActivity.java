/*
 * Runs a driver's taxi meter screen. It either starts a new ride through a server call (road hire
 * when the request id is "0", otherwise a booked request) or resumes an existing ride by id, and
 * in each case hands the running meter to the RideUpdate service. onCreate reads the intent extras
 * to choose the mode, binds the views and restores button state from ride data kept in
 * SharedPrefs. Once the map is ready and location permission is held, a GoogleApiClient is built.
 * Its onConnected subscribes to fused location updates, and each fix moves the driver marker and
 * refreshes the pickup values that the start calls send. The start and resume handlers store the
 * same set of fare and limit values under ride-data keys, then start RideUpdate and save its
 * intent so that a later Start can stop it.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.BackServices.RideUpdate;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"SetTextI18n", "DefaultLocale", "StaticFieldLeak"})
public class MeterActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    // True shows the meter layout and false shows the map layout. setToggle reads this for the
    // initial state and flips it on each tap.
    boolean isMeter = true;
    // Comes from the intent extra only when Ride_Id is "0". When true, onCreate presses Start
    // itself after every listener is bound.
    boolean isMeterStart;

    // The pickup and drop markers are kept so that addMarker can remove the previous one and the
    // info window code can tell which marker was tapped.
    private Marker pickMarker;
    private Marker dropMarker;
    // Replaced on every location fix, so at most one driver marker is on the map.
    Marker driverMarker;
    // Null until the getMapAsync callback runs. Code that needs the map either checks for null or
    // runs only after that callback.
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    GoogleApiClient mGoogleApiClient;

    // These are static, so every onCreate points them at the views of the newest MeterActivity
    // instance, and they are reachable without an instance.
    public static TextView tvTotalAmount;
    public static TextView tvWaitTime;
    public static TextView tvTotalTime;
    public static TextView tvDistance;
    TextView tvWaitMode;
    public static Button btnStopWait;
    public static Button btnStartWait;
    public static Button btnStop;
    Button btnStart;
    // A Request_Id of "0" means road hire with no booking. A Ride_Id of "0" means no existing
    // ride, so a new one is started.
    String Request_Id;
    // The pickup values are kept as strings because they go straight into the post parameters.
    // Each location fix overwrites them with the driver's current position.
    String Pick_Latitude;
    String Pick_Longitude;
    String Pick_Address;
    String Ride_Id;

    // Map-mode copies of the meter readings. The start and resume handlers set these together with
    // the meter-layout views.
    public static TextView tvTotalAmountMap;
    public static TextView tvDistanceMap;
    public static TextView tvWaitTimeMap;
    public static TextView tvTotalTimeMap;
    public static TextView tvSpeedMap;
    public static Button btnStopMap;

    public static CheckBox cbPark;
    CheckBox cbTraffic;
    TextView tvRideCode;

    ImageView ivSOS;

    // pastCurrLatLng is the latest driver fix and stays null until the first fix arrives.
    // callMarkerClick refuses to route until it is set.
    LatLng pickLatLng, dropLatLng, pastCurrLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter);
        // Keeps the display on for as long as this window is shown, so the meter stays visible
        // during a ride.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isMeter = true;

        Ride_Id = getIntent().getStringExtra("Ride_Id");

        // Any Ride_Id other than "0" resumes that ride through getRide, and the pickup extras are
        // not read in that case.
        if (Ride_Id.equals("0")) {
            Request_Id = getIntent().getStringExtra("Request_Id");
            Pick_Latitude = getIntent().getStringExtra("Pick_Latitude");
            Pick_Longitude = getIntent().getStringExtra("Pick_Longitude");
            pickLatLng = getIntent().getParcelableExtra("Pick_Location");
            // The drop location is read only for a booked request. For road hire dropLatLng stays
            // null, and addMarker then skips the drop marker.
            if (!Request_Id.equals("0")) {
                dropLatLng = getIntent().getParcelableExtra("Drop_Location");
            }
            Pick_Address = getIntent().getStringExtra("Pick_Address");
            isMeterStart = getIntent().getBooleanExtra("isMeterStart", false);
        } else {
            // When resuming, the pickup values start blank and are filled by the first location
            // fix.
            Request_Id = "0";
            Pick_Latitude = "";
            Pick_Longitude = "";
            Pick_Address = "";
            isMeterStart = false;
        }

        findViewById(R.id.tvEmergency).setOnClickListener(v -> addHelp());
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        cbPark = findViewById(R.id.cbPark);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvDistance = findViewById(R.id.tvDistance);
        tvWaitMode = findViewById(R.id.tvWaitMode);
        tvRideCode = findViewById(R.id.tvRideCode);
        tvWaitTime = findViewById(R.id.tvWaitTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        btnStopWait = findViewById(R.id.btnStopWait);
        btnStartWait = findViewById(R.id.btnStartWait);
        btnStop = findViewById(R.id.btnStop);
        btnStart = findViewById(R.id.btnStart);
        cbTraffic = findViewById(R.id.cbTraffic);

        tvTotalAmountMap = findViewById(R.id.tvTotalAmountMap);
        tvDistanceMap = findViewById(R.id.tvDistanceMap);
        tvWaitTimeMap = findViewById(R.id.tvWaitTimeMap);
        tvTotalTimeMap = findViewById(R.id.tvTotalTimeMap);
        tvSpeedMap = findViewById(R.id.tvSpeedMap);
        btnStopMap = findViewById(R.id.btnStopMap);

        ivSOS = findViewById(R.id.ivSOS);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        setToggle();

        // The map loads asynchronously. Until this callback runs, addMarker returns early and no
        // location client exists.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);

            // On API 23 and later, the client is built only if fine location was already granted.
            // Without that grant there are no location updates and no pick or drop markers from
            // this path. Older versions grant the permission at install.
            if (Build.VERSION.SDK_INT >= 23) {
                int locationPermission = ContextCompat.checkSelfPermission(MeterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            } else {
                buildGoogleApiClient();
            }

            // Tapping the info window of the pickup or drop marker opens directions. The driver
            // marker's window does nothing when tapped.
            mMap.setInfoWindowAdapter(new InfoWinAdapter());
            mMap.setOnInfoWindowClickListener(marker -> {
                if (marker.equals(pickMarker) || marker.equals(dropMarker)) {
                    callMarkerClick(marker);
                }
            });
        });

        // Checking the box turns the traffic layer off, and unchecking it turns the layer on.
        cbTraffic.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mMap.setTrafficEnabled(false);
            } else {
                mMap.setTrafficEnabled(true);
            }
        });

        btnStart.setOnClickListener(view -> {
            // Stored ride data is cleared and the previously saved RideUpdate service is stopped
            // before a new ride is requested, so values from an earlier ride cannot mix into the
            // new one. Any failure while stopping is only printed, so it never blocks the request.
            new SharedPrefs(this).clearRideData();

            try {
                Intent serv = new SharedPrefs(this).getRideService();
                if (serv != null) {
                    this.stopService(serv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A Request_Id of "0" means there is no booking, so a road-hire ride is opened.
            // Otherwise the booked request is turned into a ride.
            if (Request_Id.equals("0")) {
                addRoadHire();
            } else {
                getLocation();
            }
        });

        ivSOS.setOnClickListener(view -> addHelp());

        // performClick runs the Start handler right away, so the new-ride request goes out during
        // onCreate. Its response arrives later and sets the buttons again after the branch below
        // has run.
        if (isMeterStart) {
            btnStart.performClick();
        }

        // There are three start states: resume a known ride from the server, idle when no
        // Ride_Code is stored, or a ride already running that is restored from stored data alone.
        if (!Ride_Id.equals("0")) {
            getRide();
        } else if (new SharedPrefs(this).getRideData("Ride_Code").equals("")) {
            // Idle layout: only Start is shown, and the ride code shows a dash.
            btnStartWait.setVisibility(View.GONE);
            btnStopWait.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE);
            btnStopMap.setVisibility(View.GONE);
            btnStart.setVisibility(View.VISIBLE);
            tvWaitMode.setText(R.string.wait_mode);
            tvRideCode.setText("-");
            cbPark.setChecked(false);
        } else {
            String mode = new SharedPrefs(this).getRideData("Waiting_Mode");
            String rideCode = new SharedPrefs(this).getRideData("Ride_Code");

            // Only the exact stored value "Yes" checks Park. A missing or any other value leaves
            // it unchecked.
            if (new SharedPrefs(this).getRideData("Park").equals("Yes")) {
                cbPark.setChecked(true);
            } else {
                cbPark.setChecked(false);
            }

            btnStart.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
            btnStopMap.setVisibility(View.VISIBLE);
            // A waiting mode of "A" hides both wait buttons. Any other mode shows Start Wait, and
            // Stop Wait keeps whatever visibility the layout gave it.
            if (mode.equals("A")) {
                btnStartWait.setVisibility(View.GONE);
                btnStopWait.setVisibility(View.GONE);
            } else {
                btnStartWait.setVisibility(View.VISIBLE);
            }
            tvWaitMode.setText(mode.equals("A") ? getString(R.string.auto_wait) : getString(R.string.manual_wait));
            tvRideCode.setText(rideCode);
        }
    }

    private void setToggle() {

        ImageView ivToggle = findViewById(R.id.ivToggle);
        FrameLayout layoutMap = findViewById(R.id.layoutMap);
        LinearLayout layoutMeter = findViewById(R.id.layoutMeter);

        // The toggle icon always shows the mode you would switch to, which is the map icon while
        // the meter is visible.
        ivToggle.setImageDrawable(isMeter ? getResources().getDrawable(R.drawable.ic_sc_map) : getResources().getDrawable(R.drawable.ic_sc_meter));
        layoutMeter.setVisibility(isMeter ? View.VISIBLE : View.GONE);
        layoutMap.setVisibility(isMeter ? View.GONE : View.VISIBLE);

        ivToggle.setOnClickListener(view -> {

            // Only visibility changes here. Both layouts stay inflated and keep updating while
            // hidden.
            isMeter = !isMeter;

            layoutMeter.setVisibility(isMeter ? View.VISIBLE : View.GONE);
            layoutMap.setVisibility(isMeter ? View.GONE : View.VISIBLE);

            ivToggle.setImageDrawable(isMeter ? getResources().getDrawable(R.drawable.ic_sc_map) : getResources().getDrawable(R.drawable.ic_sc_meter));
        });
    }

    private void addHelp() {
        // Posts an SOS comment tagged with the logged-in user's id. The server's Message is shown
        // as a toast. A reply that is not JSON, or has no Message, is only printed.
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("Accesskey", Services.Accesskey);
        postDataParams.put("Comment", "SOS Driver");
        postDataParams.put("User_Id", new SharedPrefs(this).getUserId());

        Log.e("post", postDataParams.toString());
        new AsyncTaskImage(this, Services.ADD_HELP_COMMENTS, postDataParams, true, result -> {
            try {
                Log.e("add_help", result);
                JSONObject jsonRootObject = new JSONObject(result);
                String Message = jsonRootObject.getString("Message");
                Toast.makeText(MeterActivity.this, Message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Location updates are released before the activity is torn down. The RideUpdate service
        // is not stopped here, so a running ride keeps being metered.
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, DriverMainActivity.class);
        // These flags clear the whole task, so back always lands on a fresh DriverMainActivity
        // rather than the previous screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }


    private synchronized void buildGoogleApiClient() {

        // connect() is asynchronous. Location updates begin only in onConnected, and the fields
        // below do not wait for that.
        mGoogleApiClient = new GoogleApiClient.Builder(MeterActivity.this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        // Called from the map-ready callback, so mMap is set and the markers taken from the intent
        // can be placed now. A null drop location adds nothing.
        addMarker(pickLatLng, true);
        addMarker(dropLatLng, false);
    }

    // Each call replaces the earlier marker of the same kind, so at most one pickup and one drop
    // marker exist. A null latLng, or a map that is not ready yet, does nothing.
    public void addMarker(LatLng latLng, boolean isPick) {
        if (latLng != null && mMap != null) {
            if (isPick) {
                if (pickMarker != null)
                    pickMarker.remove();

                pickMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
            } else {
                if (dropMarker != null)
                    dropMarker.remove();

                dropMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
            }

            // Zooms in to 15 centred on the new marker only when the map is zoomed out further
            // than 15. A closer zoom the user chose is left alone.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(15)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        // Asks for fixes as often as every 100 ms at balanced power accuracy. The actual rate is
        // decided by the fused provider.
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        int locationPermission;
        // The permission is checked again because requestLocationUpdates needs it. If it is
        // missing, the client stays connected but this activity gets no fixes.
        locationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    // Empty, so updates are not requested again when the connection comes back.
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Relabels the provider on the received Location object only. It has no effect on how the
        // fix is used below.
        location.setProvider(LocationManager.GPS_PROVIDER);

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (driverMarker != null)
            driverMarker.remove();
        // The pickup values now follow the driver's current position, so a Start pressed later
        // sends where the driver is, not the pickup from the intent.
        Pick_Latitude = String.valueOf(latLng.latitude);
        Pick_Longitude = String.valueOf(latLng.longitude);
        // Reverse geocoding runs inside this callback for every fix, and it yields an empty string
        // when the lookup fails.
        Pick_Address = getAddressFromLatLng(latLng);

        // mMap is used without a null check. This callback runs only after buildGoogleApiClient,
        // which is called from the map-ready callback, so the map is set by then.
        driverMarker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .draggable(false)
                .title("Your Location")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker_black)));

        // Remembered as the start point for directions in callMarkerClick.
        pastCurrLatLng = latLng;
    }

    private String getAddressFromLatLng(LatLng latLng) {
        String finalAddress = "";

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            // Asks for a single result. An empty list makes get(0) throw, and that case, like a
            // geocoder I/O failure, falls through to the catch and returns "".
            List<Address> addresses = geocoder.getFromLocation(
                    latLng.latitude,
                    latLng.longitude,
                    1);
            int index = addresses.get(0).getMaxAddressLineIndex();
            // With one address line, the line is followed by locality, admin area, country and
            // postal code, as in "line0, locality, area, country-postcode". Any null part appears
            // as the text "null".
            if (index == 0) {
                finalAddress = addresses.get(0).getAddressLine(0) + ", "
                        + addresses.get(0).getLocality() + ", "
                        + addresses.get(0).getAdminArea() + ", "
                        + addresses.get(0).getCountryName() + "-"
                        + addresses.get(0).getPostalCode();
            } else {
                StringBuilder stringBuilder = new StringBuilder();

                for (int i = 0; i <= index; i++) {
                    stringBuilder.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        stringBuilder.append(", ");
                    }
                }
                finalAddress = stringBuilder.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return finalAddress;
    }

    private void getLocation() {
        // Opens a ride on the server for the booked request, sending the current pickup
        // coordinates and address along with the logged-in user id.
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("Accesskey", Services.Accesskey);
        postDataParams.put("Request_Id", Request_Id);
        postDataParams.put("Pick_Latitude", Pick_Latitude);
        postDataParams.put("Pick_Longitude", Pick_Longitude);
        postDataParams.put("Pick_Address", Pick_Address);
        postDataParams.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.ADD_DRIVER_RIDE, postDataParams, true, result -> {
            try {
                Log.e("res_start_ride", result);
                JSONObject jsonRootObject = new JSONObject(result);
                String Status = jsonRootObject.getString("Status");

                // Only Status "1" counts as success. Any missing key in the Ride object throws,
                // lands in the catch, and then nothing is stored and no service is started.
                if (Status.equals("1")) {

                    JSONObject jRide = jsonRootObject.getJSONObject("Ride");
                    String Max_Speed_Api = jRide.getString("Max_Speed");
                    String Min_Speed_Api = jRide.getString("Min_Speed");
                    String Accuracy_Limit_Api = jRide.getString("Accuracy");
                    String First_Distance_Block_Price = jRide.getString("First_Distance_Block_Price");
                    String Additional_Distance_Price = jRide.getString("Additional_Distance_Price");
                    String Free_Waiting_Min = jRide.getString("Free_Waiting_Min");
                    String Price_Per_Waiting_Min = jRide.getString("Price_Per_Waiting_Min");
                    String First_Km_Distance_Block = jRide.getString("First_Km_Distance_Block");
                    String Waiting_Mode = jRide.getString("Waiting_Mode");
                    String Ride_Id = jRide.getString("Ride_Id");
                    String Ride_Code = jRide.getString("Ride_Code");
                    JSONArray Distance_Blocks = jRide.getJSONArray("Distance_Blocks");

                    String Max_Speed_SP = new SharedPrefs(this).getDataPage1("Max Speed Limit");
                    String Min_Speed_SP = new SharedPrefs(this).getDataPage1("Minimum Speed Limit");
                    String Accuracy_Limit_SP = new SharedPrefs(this).getDataPage1("Accuracy Limit");

                    // A server value of "" or "0" falls back to the driver's stored setting. For
                    // example, Max_Speed "0" with a stored limit of "80" gives "80", while
                    // Max_Speed "60" gives "60".
                    String Max_Speed_Final = (Max_Speed_Api.equals("") || Max_Speed_Api.equals("0")) ? Max_Speed_SP : Max_Speed_Api;
                    String Min_Speed_Final = (Min_Speed_Api.equals("") || Min_Speed_Api.equals("0")) ? Min_Speed_SP : Min_Speed_Api;
                    String Accuracy_Limit_Final = (Accuracy_Limit_Api.equals("") || Accuracy_Limit_Api.equals("0")) ? Accuracy_Limit_SP : Accuracy_Limit_Api;

                    tvWaitMode.setText(Waiting_Mode.equals("A") ? getString(R.string.auto_wait) : getString(R.string.manual_wait));
                    // The shown fare starts at the price of the first distance block.
                    tvTotalAmount.setText(Services.CURRENCY + " " + First_Distance_Block_Price);
                    tvTotalAmountMap.setText(Services.CURRENCY + " " + First_Distance_Block_Price);
                    tvRideCode.setText(Ride_Code);

                    new SharedPrefs(this).addRideData("Ride_Id", Ride_Id);
                    new SharedPrefs(this).addRideData("max_speed", Max_Speed_Final);
                    new SharedPrefs(this).addRideData("min_speed", Min_Speed_Final);
                    new SharedPrefs(this).addRideData("accuracy_limit", Accuracy_Limit_Final);
                    new SharedPrefs(this).addRideData("Waiting_Mode", Waiting_Mode);
                    // "No" marks a booked ride. addRoadHire stores "Yes" for the same key, and
                    // getRide derives it from the passenger id.
                    new SharedPrefs(this).addRideData("Road_Hire", "No");
                    new SharedPrefs(this).addRideData("Ride_Code", Ride_Code);
                    // The distance blocks are stored as the JSONArray itself through an overload
                    // of addRideData.
                    new SharedPrefs(this).addRideData("Distance_Blocks", Distance_Blocks);
                    new SharedPrefs(this).addRideData("First_Distance_Block_Price", First_Distance_Block_Price);
                    new SharedPrefs(this).addRideData("First_Km_Distance_Block", First_Km_Distance_Block);
                    new SharedPrefs(this).addRideData("Additional_Distance_Price", Additional_Distance_Price);
                    new SharedPrefs(this).addRideData("Free_Waiting_Min", Free_Waiting_Min);
                    new SharedPrefs(this).addRideData("Price_Per_Waiting_Min", Price_Per_Waiting_Min);

                    // The intent is saved before the service starts, so that the Start handler can
                    // stop this service before a later ride.
                    Intent intent = new Intent(this, RideUpdate.class);
                    new SharedPrefs(this).setRideService(intent);
                    startService(intent);

                    btnStart.setVisibility(View.GONE);
                    btnStop.setVisibility(View.VISIBLE);
                    btnStopMap.setVisibility(View.VISIBLE);
                    if (Waiting_Mode.equals("A")) {
                        btnStartWait.setVisibility(View.GONE);
                        btnStopWait.setVisibility(View.GONE);
                    } else {
                        btnStartWait.setVisibility(View.VISIBLE);
                    }

                } else {
                    // On any other status, the server message is shown and the buttons stay as
                    // they were, so Start remains available for another try.
                    String Message = jsonRootObject.getString("Message");
                    Toast.makeText(MeterActivity.this, Message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void addRoadHire() {
        // Does the same as getLocation, but for road hire. It posts to the road-hire endpoint with
        // no Request_Id, sends the address as Pick_Locations and the user id as Driver_Id.
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("Accesskey", Services.Accesskey);
        postDataParams.put("Pick_Latitude", Pick_Latitude);
        postDataParams.put("Pick_Longitude", Pick_Longitude);
        postDataParams.put("Pick_Locations", Pick_Address);
        postDataParams.put("Driver_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.ADD_ROAD_HIRE, postDataParams, true, result -> {
            try {
                Log.e("res_start_ride", result);
                JSONObject jsonRootObject = new JSONObject(result);
                String Status = jsonRootObject.getString("Status");

                // The success handling matches getLocation key for key, except that Road_Hire is
                // stored as "Yes".
                if (Status.equals("1")) {

                    JSONObject jRide = jsonRootObject.getJSONObject("Ride");
                    String Max_Speed_Api = jRide.getString("Max_Speed");
                    String Min_Speed_Api = jRide.getString("Min_Speed");
                    String Accuracy_Limit_Api = jRide.getString("Accuracy");
                    String First_Distance_Block_Price = jRide.getString("First_Distance_Block_Price");
                    String Additional_Distance_Price = jRide.getString("Additional_Distance_Price");
                    String Free_Waiting_Min = jRide.getString("Free_Waiting_Min");
                    String Price_Per_Waiting_Min = jRide.getString("Price_Per_Waiting_Min");
                    String First_Km_Distance_Block = jRide.getString("First_Km_Distance_Block");
                    String Waiting_Mode = jRide.getString("Waiting_Mode");
                    String Ride_Id = jRide.getString("Ride_Id");
                    String Ride_Code = jRide.getString("Ride_Code");
                    JSONArray Distance_Blocks = jRide.getJSONArray("Distance_Blocks");

                    String Max_Speed_SP = new SharedPrefs(this).getDataPage1("Max Speed Limit");
                    String Min_Speed_SP = new SharedPrefs(this).getDataPage1("Minimum Speed Limit");
                    String Accuracy_Limit_SP = new SharedPrefs(this).getDataPage1("Accuracy Limit");

                    String Max_Speed_Final = (Max_Speed_Api.equals("") || Max_Speed_Api.equals("0")) ? Max_Speed_SP : Max_Speed_Api;
                    String Min_Speed_Final = (Min_Speed_Api.equals("") || Min_Speed_Api.equals("0")) ? Min_Speed_SP : Min_Speed_Api;
                    String Accuracy_Limit_Final = (Accuracy_Limit_Api.equals("") || Accuracy_Limit_Api.equals("0")) ? Accuracy_Limit_SP : Accuracy_Limit_Api;

                    tvWaitMode.setText(Waiting_Mode.equals("A") ? getString(R.string.auto_wait) : getString(R.string.manual_wait));
                    tvTotalAmount.setText(Services.CURRENCY + " " + First_Distance_Block_Price);
                    tvTotalAmountMap.setText(Services.CURRENCY + " " + First_Distance_Block_Price);
                    tvRideCode.setText(Ride_Code);

                    new SharedPrefs(this).addRideData("Ride_Id", Ride_Id);
                    new SharedPrefs(this).addRideData("max_speed", Max_Speed_Final);
                    new SharedPrefs(this).addRideData("min_speed", Min_Speed_Final);
                    new SharedPrefs(this).addRideData("accuracy_limit", Accuracy_Limit_Final);
                    new SharedPrefs(this).addRideData("Waiting_Mode", Waiting_Mode);
                    new SharedPrefs(this).addRideData("Road_Hire", "Yes");
                    new SharedPrefs(this).addRideData("Ride_Code", Ride_Code);
                    new SharedPrefs(this).addRideData("Distance_Blocks", Distance_Blocks);
                    new SharedPrefs(this).addRideData("First_Distance_Block_Price", First_Distance_Block_Price);
                    new SharedPrefs(this).addRideData("First_Km_Distance_Block", First_Km_Distance_Block);
                    new SharedPrefs(this).addRideData("Additional_Distance_Price", Additional_Distance_Price);
                    new SharedPrefs(this).addRideData("Free_Waiting_Min", Free_Waiting_Min);
                    new SharedPrefs(this).addRideData("Price_Per_Waiting_Min", Price_Per_Waiting_Min);

                    Intent intent = new Intent(this, RideUpdate.class);
                    new SharedPrefs(this).setRideService(intent);
                    startService(intent);

                    btnStart.setVisibility(View.GONE);
                    btnStop.setVisibility(View.VISIBLE);
                    btnStopMap.setVisibility(View.VISIBLE);
                    if (Waiting_Mode.equals("A")) {
                        btnStartWait.setVisibility(View.GONE);
                        btnStopWait.setVisibility(View.GONE);
                    } else {
                        btnStartWait.setVisibility(View.VISIBLE);
                    }

                } else {
                    String Message = jsonRootObject.getString("Message");
                    Toast.makeText(MeterActivity.this, Message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    // Supplies the window shown when a marker is tapped. One view is inflated once and reused for
    // every marker, with its title and icon rewritten for the marker shown.
    @SuppressLint("InflateParams")
    public class InfoWinAdapter implements GoogleMap.InfoWindowAdapter {

        private View infoWindow;

        InfoWinAdapter() {
            infoWindow = getLayoutInflater().inflate(R.layout.info_win, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            displayView(marker);

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here makes the map keep its default frame and put the view from
            // getInfoContents inside it.
            return null;
        }

        @SuppressLint("SetTextI18n")
        private void displayView(Marker mMarker) {
            TextView tvTitle = infoWindow.findViewById(R.id.tvTitle);

            TextView tvAddress = infoWindow.findViewById(R.id.tvAddress);
            // The address line is always hidden, so only the title and the optional icon show.
            tvAddress.setVisibility(View.GONE);
            ImageView ivTitle = infoWindow.findViewById(R.id.ivTitle);

            if (mMarker.equals(pickMarker)) {
                tvTitle.setText("Pickup Location");
                ivTitle.setImageDrawable(getResources().getDrawable(R.drawable.ic_sc_red));
                ivTitle.setVisibility(View.VISIBLE);
            } else if (mMarker.equals(dropMarker)) {
                tvTitle.setText("Destination Location");
                ivTitle.setImageDrawable(getResources().getDrawable(R.drawable.ic_sc_green));
                ivTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setText("Your Location");
                ivTitle.setVisibility(View.GONE);
            }
        }
    }

    // Loads a ride that is already running by its id. It restores markers, readings and buttons,
    // seeds the stored ride data, and restarts RideUpdate from where the server says the ride is.
    public void getRide() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("Accesskey", Services.Accesskey);
        postDataParams.put("Ride_Id", Ride_Id);

        new AsyncTaskImage(this, Services.GET_SINGLE_RIDE_METER, postDataParams, true, result -> {
            try {
                JSONObject jsonRootObject = new JSONObject(result);
                JSONObject jRide = jsonRootObject.getJSONObject("Ride");

                String Distance = jRide.getString("Distance");
                String Price = jRide.getString("Price");
                String Drop_Latitude = jRide.getString("Drop_Latitude");
                String Drop_Longitude = jRide.getString("Drop_Longitude");
                // These locals shadow the pickup fields, so the fields used by the start calls are
                // not changed here.
                String Pick_Latitude = jRide.getString("Pick_Latitude");
                String Pick_Longitude = jRide.getString("Pick_Longitude");
                String Last_Latitude = jRide.getString("Last_Latitude");
                String Last_Longitude = jRide.getString("Last_Longitude");
                String _Passenger_Id = jRide.getString("_Passenger_Id");
                String Ride_Code = jRide.getString("Ride_Code");

                String Max_Speed_Api = jRide.getString("Max_Speed");
                String Min_Speed_Api = jRide.getString("Min_Speed");
                String Accuracy_Limit_Api = jRide.getString("Accuracy");
                String First_Distance_Block_Price = jRide.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = jRide.getString("Additional_Distance_Price");
                String Free_Waiting_Min = jRide.getString("Free_Waiting_Min");
                String Price_Per_Waiting_Min = jRide.getString("Price_Per_Waiting_Min");
                String First_Km_Distance_Block = jRide.getString("First_Km_Distance_Block");
                String Waiting_Mode = jRide.getString("Waiting_Mode");
                // The server sends times in seconds and these values are in milliseconds. For
                // example, 90 waiting seconds become 90000.
                int WaitTime_Sec = jRide.getInt("Waiting_Time_Seconds") * 1000;
                int TripTime_Sec = jRide.getInt("Start_Time_Seconds") * 1000;
                JSONArray Distance_Blocks = jRide.getJSONArray("Distance_Blocks");

                // Blank coordinates leave the current pickLatLng and dropLatLng as they were. If
                // the map is not ready yet, addMarker skips the markers, and buildGoogleApiClient
                // places them later from these fields.
                if (!Pick_Latitude.equals("") && !Pick_Longitude.equals(""))
                    pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                if (!Drop_Latitude.equals("") && !Drop_Longitude.equals(""))
                    dropLatLng = new LatLng(Double.valueOf(Drop_Latitude), Double.valueOf(Drop_Longitude));
                addMarker(pickLatLng, true);
                addMarker(dropLatLng, false);

                // The Park state comes from local ride data, not from the server reply.
                if (new SharedPrefs(this).getRideData("Park").equals("Yes")) {
                    cbPark.setChecked(true);
                } else {
                    cbPark.setChecked(false);
                }

                String Max_Speed_SP = new SharedPrefs(this).getDataPage1("Max Speed Limit");
                String Min_Speed_SP = new SharedPrefs(this).getDataPage1("Minimum Speed Limit");
                String Accuracy_Limit_SP = new SharedPrefs(this).getDataPage1("Accuracy Limit");

                String Max_Speed_Final = (Max_Speed_Api.equals("") || Max_Speed_Api.equals("0")) ? Max_Speed_SP : Max_Speed_Api;
                String Min_Speed_Final = (Min_Speed_Api.equals("") || Min_Speed_Api.equals("0")) ? Min_Speed_SP : Min_Speed_Api;
                String Accuracy_Limit_Final = (Accuracy_Limit_Api.equals("") || Accuracy_Limit_Api.equals("0")) ? Accuracy_Limit_SP : Accuracy_Limit_Api;

                tvWaitMode.setText(Waiting_Mode.equals("A") ? getString(R.string.auto_wait) : getString(R.string.manual_wait));
                tvTotalAmount.setText(Services.CURRENCY + " " + Price);
                tvTotalAmountMap.setText(Services.CURRENCY + " " + Price);
                tvRideCode.setText(Ride_Code);
                tvDistance.setText(Distance + " km");
                tvDistanceMap.setText(Distance + " km");

                // Ride_Id here is the field taken from the intent, because no local variable of
                // that name is declared in this handler.
                new SharedPrefs(this).addRideData("Ride_Id", Ride_Id);
                new SharedPrefs(this).addRideData("max_speed", Max_Speed_Final);
                new SharedPrefs(this).addRideData("min_speed", Min_Speed_Final);
                new SharedPrefs(this).addRideData("accuracy_limit", Accuracy_Limit_Final);
                new SharedPrefs(this).addRideData("Waiting_Mode", Waiting_Mode);
                // A passenger id of "0" means the ride was a road hire.
                new SharedPrefs(this).addRideData("Road_Hire", _Passenger_Id.equals("0") ? "Yes" : "No");
                new SharedPrefs(this).addRideData("Ride_Code", Ride_Code);
                new SharedPrefs(this).addRideData("Distance_Blocks", Distance_Blocks);
                new SharedPrefs(this).addRideData("First_Distance_Block_Price", First_Distance_Block_Price);
                new SharedPrefs(this).addRideData("First_Km_Distance_Block", First_Km_Distance_Block);
                new SharedPrefs(this).addRideData("Additional_Distance_Price", Additional_Distance_Price);
                new SharedPrefs(this).addRideData("Free_Waiting_Min", Free_Waiting_Min);
                new SharedPrefs(this).addRideData("Price_Per_Waiting_Min", Price_Per_Waiting_Min);

                btnStart.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                btnStopMap.setVisibility(View.VISIBLE);
                if (Waiting_Mode.equals("A")) {
                    btnStartWait.setVisibility(View.GONE);
                    btnStopWait.setVisibility(View.GONE);
                } else {
                    // In manual mode, the stored Wait_Time_Mode "ON" means waiting is under way,
                    // so Stop Wait is shown instead of Start Wait.
                    if (new SharedPrefs(this).getRideData("Wait_Time_Mode").equals("ON")) {
                        btnStopWait.setVisibility(View.VISIBLE);
                        btnStartWait.setVisibility(View.GONE);
                    } else {
                        btnStopWait.setVisibility(View.GONE);
                        btnStartWait.setVisibility(View.VISIBLE);
                    }
                }

                // Trip and wait times are stored as millisecond strings.
                new SharedPrefs(this).addRideData("Trip_Time", String.valueOf(TripTime_Sec));
                new SharedPrefs(this).addRideData("Wait_Time", String.valueOf(WaitTime_Sec));

                // The distance in km becomes metres, so "2.5" gives 2500.0. A value that cannot be
                // parsed leaves 0.0.
                double distance_meter = 0.0;
                try {
                    distance_meter = ((Double.valueOf(Distance)) * 1000);
                } catch (Exception e) {
                }
                // Seeds the stored location record with zero speed and accuracy, the ride's last
                // known position, and the distance covered so far in metres.
                JSONObject data = new JSONObject();
                data.put("Speed", 0.0);
                data.put("Accuracy", 0.0);
                data.put("Latitude", Last_Latitude);
                data.put("Longitude", Last_Longitude);
                data.put("Distance", distance_meter);
                new SharedPrefs(this).addRideData(data);

                // The service is started only after every value above has been stored.
                Intent intent = new Intent(this, RideUpdate.class);
                new SharedPrefs(this).setRideService(intent);
                startService(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void callMarkerClick(Marker marker) {
        // No directions can be built until the first location fix has set the start point.
        if (pastCurrLatLng == null) {
            Toast.makeText(MeterActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
        } else {
            try {
                // Builds a directions URL from the driver's last fix to the tapped marker and
                // opens it with ACTION_VIEW. If no app handles it, startActivity throws and the
                // toast is shown.
                String uri = "http://maps.google.com/maps?saddr=" + pastCurrLatLng.latitude + "," + pastCurrLatLng.longitude + "&daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(MeterActivity.this, "Google map app not installed", Toast.LENGTH_LONG).show();
            }
        }
    }
}
