/*
 * Runs a driver's shared-ride taximeter: it loads the shared ride and its passengers from the
 * server, draws the route and pick-up points on a map, and meters distance and fare for each
 * passenger whose meter is running. getMeterRide fills mainDataList and the pricing and filter
 * limits, seeds the "Share_Ride_main" store in SharedPrefs, then calls startMeter, which starts a
 * 500 ms Handler loop through setTempData. Fused-location updates write the latitude and longitude
 * fields, GPSManager callbacks write speed and accuracy, and each loop tick reads all four to add
 * filtered distance. A row's start and stop actions go through sendRideData, whose success may
 * reload the ride or open MeterEndActivity.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixbera.app.DataUtils.MeterShareUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.app.QB.CallService;
import com.ixbera.app.QB.WebRtcSessionManager;
import com.ixbera.app.Speed.GPSManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own GoogleApiClient connection callback, fused LocationListener and GPSManager
 * callback, so the map position and the meter's speed and accuracy come from two separate location
 * sources.
 */
@SuppressLint({"SetTextI18n", "DefaultLocale", "StaticFieldLeak"})
public class MeterShareActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener, GPSManager.GPSCallback {

    // Built only once the map is ready and fine location is granted, or unconditionally below API
    // 23; onDestroy hands it to Services.releaseLocation.
    GoogleApiClient mGoogleApiClient;
    // Replaced on every location update; InfoWinAdapter compares tapped markers against it to
    // label the driver's own position.
    Marker driverMarker;
    // Latest fused-location fix as strings, empty until the first update. calculateDistance
    // returns 0 while they are empty, so no distance is metered before a fix, and every server
    // request sends them as the driver's position.
    String latitude = "",longitude = "";
    Button btnStart;
    // Start, stop, leg and passenger markers of the current ride, rebuilt by addShareRidesOnMap;
    // InfoWinAdapter only fills title and address for markers found in it.
    ArrayList<Marker> shareMakerList;
    // One row per passenger from the Share_Meter array, in server order; adapter positions index
    // into it, and setTempData updates distance and price in place between reloads.
    ArrayList<MeterShareUtils> mainDataList;
    RecyclerView rvShare;
    ShareMeterAdapter meterAdapter;

        // Visible only while the ride has neither started nor recorded distance; it holds btnStart
        // for the whole trip.
        LinearLayout layoutMainTrip;
        String Share_Ride_Id;
        // Fare rule from the server: a fixed price covers the first block of kilometres and each
        // kilometre beyond is charged at the additional price; an empty server value becomes 0.
        private Double First_Km_Distance_Block,First_Distance_Block_Price,Additional_Distance_Price;
        // Speed filter bounds, compared directly against speed, which onGPSUpdate stores in km/h.
        private double MAX_SPEED_LIMIT,MIN_SPEED_LIMIT;
        // Largest accepted GPS accuracy value; a tick whose accuracy is above it adds no distance.
        private double ACCURACY_LIMIT;
        // The meter loop; null means no loop is posted, which startMeter and the row start button
        // check before posting one.
        private Runnable runnable;
        private GPSManager gpsManager;
        // Passed to postDelayed, so it is a delay in milliseconds: the meter ticks twice a second.
        private int GET_GPS_GAP_SECONDS = 500;
        // Created with the activity on the main thread, so loop ticks run on the UI thread and can
        // touch views and mainDataList without locking.
        private final Handler ha = new Handler();
        // Ticks since the meter was last (re)started; reset by startMeter and the row start
        // button, it triggers the periodic server sync on every 40th tick.
        private int call20sec = 0;
        // Latest GPSManager accuracy and speed; both stay 0 until the first callback, so with a
        // positive minimum speed nothing is metered before then.
        private Float accuracy = 0.0f;
        private Double speed = 0.0;
        // Ride start and stop points from the last getMeterRide, drawn as the "Start Location" and
        // "Stop Location" markers.
        LatLng pickLatLng,dropLatLng;
        SupportMapFragment mapFragment;
        GoogleMap mMap;
        // Driver position from the last location update, used as the navigation origin in
        // callMarkerClick; null means no usable position yet.
        LatLng pastCurrLatLng = null ;
        CheckBox cbTraffic;
        private AbsoluteSizeSpan sizeSpanLarge = null, sizeSpanSmall = null;
        // True while the meter panel is shown and the map panel hidden.
        boolean isMeter = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_share);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Identifies the shared ride in every request this screen makes, so the launching Intent
        // must supply it.
        Share_Ride_Id = getIntent().getStringExtra("Share_Ride_Id");
        Log.e("Share_Ride_Id",Share_Ride_Id);

        // The on-screen back arrow goes through onBackPressed, so both lead to DriverMainActivity.
        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());
        cbTraffic = findViewById(R.id.cbTraffic);
        rvShare = findViewById(R.id.rvShare);
        btnStart = findViewById(R.id.btnStart);

        layoutMainTrip = findViewById(R.id.layoutMainTrip);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Starts on the meter panel with the map hidden; the map still loads behind it.
        setToggle();
        // Map-dependent setup waits for the GoogleMap, because location updates and marker drawing
        // both use mMap.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);

            // Location updates start only if fine location is already granted on API 23 and above;
            // older versions grant it at install time.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            }else
                buildGoogleApiClient();

            // Custom info contents for every marker; taps on an info window are then routed by
            // marker title.
            mMap.setInfoWindowAdapter(new InfoWinAdapter());
            mMap.setOnInfoWindowClickListener(marker -> {
                // Only passenger pick-up markers open navigation
                if (!marker.getTitle().equals("Start Location") && !marker.getTitle().contains("Legs Location") && !marker.getTitle().equals("Stop Location"))
                    callMarkerClick(marker);
            });
        });

        // Traffic follows the checkbox inversely: checked turns the traffic layer off, unchecked
        // turns it on.
        cbTraffic.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                mMap.setTrafficEnabled(false);
            else
                mMap.setTrafficEnabled(true);
        });

        // Tells the RecyclerView that adapter changes don't change its own size, so per-tick row
        // updates skip re-measuring it.
        rvShare.setHasFixedSize(true);
        rvShare.setLayoutManager(new LinearLayoutManager(MeterShareActivity.this));

        // Request id "0" asks for the ride without acting on a passenger; the response decides
        // whether the meter starts now or waits for btnStart.
        getMeterRide("0");
    }

    // Swaps between the meter and map panels; the icon shows the panel the next tap would open,
    // e.g. the map icon while the meter is visible.
    private void setToggle(){
        // Reset so each call starts on the meter panel whatever was shown before.
        isMeter = true;
        ImageView ivToggle = findViewById(R.id.ivToggle);
        FrameLayout layoutMap = findViewById(R.id.layoutMap);
        FrameLayout layoutMeter = findViewById(R.id.layoutMeter);

        ivToggle.setImageDrawable(getResources().getDrawable(!isMeter ?R.drawable.ic_sc_meter:R.drawable.ic_sc_map));
        layoutMeter.setVisibility(isMeter ? View.VISIBLE  :View.GONE);
        layoutMap.setVisibility(isMeter ? View.GONE :View.VISIBLE);

        // Each tap flips the flag, then both panels and the icon are set from it.
        ivToggle.setOnClickListener(view -> {
            isMeter = !isMeter;
            layoutMeter.setVisibility(isMeter ? View.VISIBLE : View.GONE);
            layoutMap.setVisibility(isMeter ? View.GONE : View.VISIBLE);
            ivToggle.setImageDrawable(getResources().getDrawable(!isMeter ?R.drawable.ic_sc_meter:R.drawable.ic_sc_map));
        });
    }

    @Override
    public void onBackPressed() {
        // Back opens DriverMainActivity as a fresh task instead of returning to whatever launched
        // this screen; finish then closes this activity.
        Intent intent = new Intent(MeterShareActivity.this,DriverMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Fills one shared view per marker; because getInfoWindow returns null, the map draws its
    // default frame around what getInfoContents returns.
    public class InfoWinAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once and reused for every marker, so displayView must set visibility of each
         * field itself, hiding the address and icon for the driver.
         */
        private View infoWindow = getLayoutInflater().inflate(R.layout.info_win, null);

        @SuppressLint("InflateParams")
        InfoWinAdapter() {

        }

        @Override
        public View getInfoContents(Marker marker) {
            displayView(marker);
            return infoWindow;
        }

        @SuppressLint("SetTextI18n")
        private void displayView(Marker marker) {
            TextView tvTitle = infoWindow.findViewById(R.id.tvTitle);
            TextView tvAddress = infoWindow.findViewById(R.id.tvAddress);
            ImageView ivTitle = infoWindow.findViewById(R.id.ivTitle);

            // The driver marker shows only its title.
            if (marker.equals(driverMarker)){
                tvTitle.setText("Your Location");
                ivTitle.setVisibility(View.GONE);
                tvAddress.setVisibility(View.GONE);
            }else {
                // Null until the first ride response has drawn markers; a marker not found in the
                // list leaves the view as it was last filled.
                if (shareMakerList!=null) {
                    for (int i = 0; i < shareMakerList.size(); i++) {
                        if (marker.equals(shareMakerList.get(i))) {

                            tvAddress.setVisibility(View.VISIBLE);
                            tvTitle.setText(marker.getTitle());
                            tvAddress.setText(marker.getSnippet());
                            // Start, stop and leg markers are route points; leg titles carry a
                            // 1-based suffix such as "Legs Location2", hence contains rather than
                            // equals. Only passenger markers get the red icon.
                            if ( marker.getTitle().equals("Start Location") || marker.getTitle().contains("Legs Location") || marker.getTitle().equals("Stop Location")){
                                ivTitle.setVisibility(View.GONE);
                            }else{
                                ivTitle.setVisibility(View.VISIBLE);
                                ivTitle.setImageDrawable(getResources().getDrawable(R.drawable.ic_sc_red));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and makes the map ask getInfoContents
            // for the body.
            return null;
        }
    }

    // Connects a client with only the location API; onConnected then requests the updates.
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();

        mGoogleApiClient.connect();
    }

    private void addShareRidesOnMap(String startAddress,String stopAddress,ArrayList<LatLng> legLatLngs,ArrayList<String> legAddress,
                                    ArrayList<LatLng> passengerLatLngs,ArrayList<String> pickLocations,ArrayList<String> userName) {
        // clear removes every marker, including the driver's, so driverMarker refers to a removed
        // marker until the next location update replaces it.
        mMap.clear();
        shareMakerList = new ArrayList<>();

        // Both checks pass after getMeterRide, which sets pickLatLng and dropLatLng before calling
        // here.
        if (pickLatLng!=null) {
            Marker originMarker = mMap.addMarker(new MarkerOptions()
                    .position(pickLatLng).draggable(false).title("Start Location").snippet(startAddress).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pick_marker)));
            shareMakerList.add(originMarker);
        }
        if (dropLatLng!=null) {
            Marker originMarker = mMap.addMarker(new MarkerOptions()
                    .position(dropLatLng).draggable(false).title("Stop Location").snippet(stopAddress).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_drop_marker)));
            shareMakerList.add(originMarker);
        }

        ArrayList<LatLng> mAllTheLatLng = new ArrayList<>();
        // legAddress is built index-aligned with legLatLngs in getMeterRide, so the i-th address
        // belongs to the i-th point.
        for (int i = 0; i < legLatLngs.size(); i++) {
            mAllTheLatLng.add(legLatLngs.get(i));
            // Default-marker hues 270 (violet) for legs and 30 (orange) for passengers keep them
            // apart from the drawable start and stop icons.
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(legLatLngs.get(i)).draggable(false).title("Legs Location" + (i + 1)).snippet(legAddress.get(i))
                    .icon(BitmapDescriptorFactory.defaultMarker(270)));
            shareMakerList.add(marker);
        }

        // passengerLatLngs, pickLocations and userName are filled together in getMeterRide, so
        // index i names the same passenger in all three.
        for (int i = 0; i < passengerLatLngs.size(); i++) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(passengerLatLngs.get(i)).draggable(false).title(userName.get(i)).snippet(pickLocations.get(i)).
                            icon(BitmapDescriptorFactory.defaultMarker(30)));
            shareMakerList.add(marker);
        }


        // Reset after each redraw, so a marker tap after a reload waits for the next location
        // update.
        pastCurrLatLng = null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        // A 100 ms interval with balanced-power priority; each delivered update redraws the driver
        // marker and moves the camera.
        mLocationRequest.setInterval(100).setFastestInterval(100);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // requestLocationUpdates needs fine location granted at the moment of the call.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest,  this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        location.setProvider("gps");

        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        // These strings are what the meter loop measures against and what the next server request
        // sends.
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        // Replaced rather than moved, so only one driver marker exists at a time.
        if (driverMarker != null) {
            driverMarker.remove();
        }

        driverMarker = mMap.addMarker(new MarkerOptions().position(latlng).draggable(true).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker_black)));

        // Zooms in to 15 when the camera is wider than that, otherwise keeps the driver's zoom;
        // either way the camera recentres on each fix.
        if (mMap.getCameraPosition().zoom<15) {
            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(latlng)
                            .zoom(15)
                            .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(latlng)
                            .zoom(mMap.getCameraPosition().zoom)
                            .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        pastCurrLatLng = latlng;
    }

    // Fetches the ride and rebuilds all meter state from it. shareRequestId "0" is a plain load; a
    // real id is passed after sendRideData confirms a passenger's start, so the reloaded rows
    // reflect it.
    private void getMeterRide(String shareRequestId){
        HashMap<String, String> param = new HashMap<>();
        param.put("Accesskey", Services.Accesskey);
        param.put("Share_Request_Id", shareRequestId);
        param.put("Share_Ride_Id", Share_Ride_Id);
        // Still empty strings on the first call if no location fix has arrived yet.
        param.put("Curr_Latitude", latitude);
        param.put("Curr_Longitude", longitude);

        // Any parse error in the callback is logged and leaves the earlier state as it was; on the
        // first load the meter then never starts.
        new AsyncTaskImage(this, Services.GET_SHARE_METER, param, true, res_Ride -> {

                try {
                    Log.e("res_Ride",res_Ride + "_");

                    // Every key read below is required: getString throws JSONException on a
                    // missing one and aborts the whole update.
                    JSONObject jsonObject = new JSONObject(res_Ride).getJSONObject("Share_Ride");

                    String Start_Latitude = jsonObject.getString("Start_Latitude");
                    String Start_Longitude = jsonObject.getString("Start_Longitude");
                    String Start_Address = jsonObject.getString("Start_Address");
                    String Stop_Latitude = jsonObject.getString("Stop_Latitude");
                    String Stop_Longitude = jsonObject.getString("Stop_Longitude");
                    String Stop_Address = jsonObject.getString("Stop_Address");
                    String First_Km_Distance_Block = jsonObject.getString("First_Km_Distance_Block");
                    String First_Distance_Block_Price = jsonObject.getString("First_Distance_Block_Price");
                    String Additional_Distance_Price = jsonObject.getString("Additional_Distance_Price");
                    String Max_Speed = jsonObject.getString("Max_Speed");
                    String Min_Speed = jsonObject.getString("Min_Speed");
                    String Accuracy = jsonObject.getString("Accuracy");
                    String Ride_Distance = jsonObject.getString("Ride_Distance");
                    String Last_Latitude = jsonObject.getString("Last_Latitude");
                    String Last_Longitude = jsonObject.getString("Last_Longitude");
                    
                    // Empty pricing values become 0, so an empty first block makes every kilometre
                    // an additional one.
                    this.First_Km_Distance_Block = First_Km_Distance_Block.equals("") ? 0 : Double.valueOf(First_Km_Distance_Block);
                    this.First_Distance_Block_Price = First_Distance_Block_Price.equals("") ? 0 : Double.valueOf(First_Distance_Block_Price);
                    MeterShareActivity.this.Additional_Distance_Price = Additional_Distance_Price.equals("") ? 0 : Double.valueOf(Additional_Distance_Price);

                    ArrayList<LatLng> legLatLngs = new ArrayList<>();
                    ArrayList<String> legAddress  = new ArrayList<>();

                    // Legs with an empty coordinate are skipped together with their address,
                    // keeping the two lists aligned.
                    JSONArray jArray = jsonObject.getJSONArray("Share_Ride_Legs");
                    for (int i=0;i<jArray.length();i++){
                        JSONObject jData = jArray.getJSONObject(i);
                        String Latitude = jData.getString("Latitude");
                        String Longitude = jData.getString("Longitude");
                        String Address = jData.getString("Address");

                        if (!Latitude.equals("") && !Longitude.equals("")){
                            legLatLngs.add(new LatLng(Double.valueOf(Latitude),Double.valueOf(Longitude)));
                            legAddress.add(Address);
                        }
                    }

                    // Start and stop coordinates must parse; an empty value throws
                    // NumberFormatException and aborts the update.
                    pickLatLng = new LatLng(Double.valueOf(Start_Latitude),Double.valueOf(Start_Longitude));
                    dropLatLng = new LatLng(Double.valueOf(Stop_Latitude),Double.valueOf(Stop_Longitude));

                    JSONArray jArray1 = jsonObject.getJSONArray("Share_Meter");

                    ArrayList<LatLng> passengerLatLngs = new ArrayList<>();
                    ArrayList<String> pickLocations  = new ArrayList<>();
                    ArrayList<String> userName  = new ArrayList<>();
                    // Replaced wholesale on each load; setTempData reads the new list from its
                    // next tick.
                    mainDataList = new ArrayList<>();

                    // Becomes true when any passenger already has meter data, i.e. the trip is
                    // already under way on the server.
                    boolean isStarted = false;

                    for (int i=0;i<jArray1.length();i++){
                        JSONObject jData = jArray1.getJSONObject(i);
                        String Share_Request_Id = jData.getString("Share_Request_Id");
                        String Pick_Latitude = jData.getString("Pick_Latitude");
                        String Pick_Longitude = jData.getString("Pick_Longitude");
                        String Pick_Locations = jData.getString("Pick_Locations");
                        String User_Name = jData.getString("User_Name");
                        String User_Id = jData.getString("User_Id");
                        String Mobile_No = jData.getString("Mobile_No");

                        // A passenger without pick-up coordinates still gets a row but no map
                        // marker.
                        if (!Pick_Latitude.equals("") && !Pick_Longitude.equals("")){
                            passengerLatLngs.add(new LatLng(Double.valueOf(Pick_Latitude),Double.valueOf(Pick_Longitude)));
                            pickLocations.add(Pick_Locations);
                            // Marker title is the name followed by the mobile number in
                            // parentheses.
                            userName.add(User_Name + " ( "+Mobile_No+" ) ");
                        }

                        MeterShareUtils meterShareUtils = new MeterShareUtils();
                        meterShareUtils.setShare_Request_Id(Share_Request_Id);
                        meterShareUtils.setUser_Name(User_Name);
                        meterShareUtils.setMobile_No(Mobile_No);
                        meterShareUtils.setUser_Id(User_Id);
                        meterShareUtils.setPick_Locations(Pick_Locations);

                        // Share_Meter_Data present means this passenger's meter was started; its
                        // status "0" marks it as running for setTempData and the adapter.
                        if (jData.has("Share_Meter_Data")){
                            isStarted = true;
                            JSONObject jsonShare_Meter_Data = jData.getJSONObject("Share_Meter_Data");
                            String Share_Meter_Id = jsonShare_Meter_Data.getString("Share_Meter_Id");
                            String Passenger_Ride_Code = jsonShare_Meter_Data.getString("Passenger_Ride_Code");
                            String Distance = jsonShare_Meter_Data.getString("Distance");
                            String Distance_Price = jsonShare_Meter_Data.getString("Distance_Price");
                            String Share_Meter_Status = jsonShare_Meter_Data.getString("Share_Meter_Status");
                            String Payments_Received = jsonShare_Meter_Data.getString("Payments_Received");

                            meterShareUtils.setShare_Meter_Id(Share_Meter_Id);
                            meterShareUtils.setPassenger_Ride_Code(Passenger_Ride_Code);
                            meterShareUtils.setDistance(Distance);
                            meterShareUtils.setDistance_Price(Distance_Price);
                            meterShareUtils.setShare_Meter_Status(Share_Meter_Status);
                            meterShareUtils.setPayments_Received(Payments_Received);
                        }else{
                            // Defaults for a passenger whose meter hasn't started: meter id "0"
                            // shows the row's start button and keeps setTempData from charging
                            // this row.
                            meterShareUtils.setShare_Meter_Id("0");
                            meterShareUtils.setPassenger_Ride_Code("");
                            meterShareUtils.setDistance("0");
                            meterShareUtils.setDistance_Price("0");
                            meterShareUtils.setShare_Meter_Status("");
                            meterShareUtils.setPayments_Received("0");
                        }

                        mainDataList.add(meterShareUtils);
                    }

                    // A new adapter on each load, so rows bind against the fresh mainDataList.
                    meterAdapter = new ShareMeterAdapter();
                    rvShare.setAdapter(meterAdapter);

                    String Max_Speed_Limit = new SharedPrefs(MeterShareActivity.this).getDataPage1("Max Speed Limit");
                    String Min_Speed_Limit = new SharedPrefs(MeterShareActivity.this).getDataPage1("Minimum Speed Limit");
                    String Accuracy_Limit = new SharedPrefs(MeterShareActivity.this).getDataPage1("Accuracy Limit");

                    // SharedPrefs values are the defaults and a server value wins unless it is
                    // empty or "0"; e.g. Max_Speed "120" replaces a stored "100", while "0" keeps
                    // "100".
                    if (!Max_Speed.equals("") && !Max_Speed.equals("0"))
                        Max_Speed_Limit = Max_Speed;

                    if (!Min_Speed.equals("") && !Min_Speed.equals("0"))
                        Min_Speed_Limit = Min_Speed;

                    if (!Accuracy.equals("") && !Accuracy.equals("0"))
                        Accuracy_Limit = Accuracy;

                    // When both sources are empty, the minimum-speed limit becomes 0 and the
                    // maximum-speed and accuracy limits set no limit.
                    MAX_SPEED_LIMIT = Max_Speed_Limit.equals("") ? Double.MAX_VALUE : Double.valueOf(Max_Speed_Limit);
                    MIN_SPEED_LIMIT = Min_Speed_Limit.equals("") ? 0 : Double.valueOf(Min_Speed_Limit);
                    ACCURACY_LIMIT = Accuracy_Limit.equals("") ? Double.MAX_VALUE : Double.valueOf(Accuracy_Limit);

                    // Drawn after all lists are complete; this also resets pastCurrLatLng.
                    addShareRidesOnMap(Start_Address,Stop_Address,legLatLngs,legAddress,passengerLatLngs,pickLocations,userName);

                    // Restarts the local trace with one seed entry holding the server's last
                    // position and ride distance. Distance is kept in metres, e.g. Ride_Distance
                    // "2.5" km is stored as 2500, the same unit setTempData appends.
                    new SharedPrefs(MeterShareActivity.this).clearShareRideArray("Share_Ride_main");
                    JSONObject jSonData = new JSONObject();
                    jSonData.put("Speed", 0);
                    jSonData.put("Accuracy", 0);
                    // The first tick measures from this position to the current fix, so movement
                    // since the server's last update is metered if it passes the filters.
                    jSonData.put("Latitude", Last_Latitude);
                    jSonData.put("Longitude", Last_Longitude);
                    jSonData.put("Distance", Ride_Distance.equals("") ? 0 : Double.valueOf(Ride_Distance)*1000);
                    new SharedPrefs(MeterShareActivity.this).addShareRideData(jSonData,"Share_Ride_main");

                    // Not started and no distance yet: show the trip start button and wait.
                    // Otherwise the meter starts at once, e.g. Ride_Distance "3.2" with no started
                    // passenger.
                    if (!isStarted) {
                        if (Ride_Distance.equals("0") || Ride_Distance.equals("") || Ride_Distance.equals("0.0")) {
                            layoutMainTrip.setVisibility(View.VISIBLE);

                            btnStart.setOnClickListener(view -> startMeter());
                        }else{
                            layoutMainTrip.setVisibility(View.GONE);
                            startMeter();
                        }
                    }else {
                        layoutMainTrip.setVisibility(View.GONE);
                        startMeter();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

        });
    }

    // Called on every reload: it builds GPSManager and posts the loop only when absent, and resets
    // the tick count each time.
    private void startMeter(){
        call20sec = 0;

        // One GPSManager at a time; destroyData nulls it so a later start builds a new one.
        if (gpsManager==null) {
            gpsManager = new GPSManager();
            gpsManager.startListening(MeterShareActivity.this);
            gpsManager.setGPSCallback(MeterShareActivity.this);
        }

        // A non-null runnable means a loop is already posted; a second one would double the tick
        // and sync rate.
        if (runnable==null)
            callMethod();

        layoutMainTrip.setVisibility(View.GONE);
    }

    // Posts a self-rescheduling runnable: each run meters one routine tick, then posts itself
    // again 500 ms later until its callbacks are removed.
    private void callMethod() {
        runnable = new Runnable(){
            public void run() {
                setTempData("0");
                ha.postDelayed(this, GET_GPS_GAP_SECONDS);
            }
        };

        ha.postDelayed(runnable, GET_GPS_GAP_SECONDS);
    }

    // Removes any pending tick and detaches and drops GPSManager; runs on a row's stop, after a
    // confirmed stop and in onDestroy.
    private void destroyData() {
        if (runnable!=null)
            ha.removeCallbacks(runnable);

        if (gpsManager!=null) {
            gpsManager.stopListening(MeterShareActivity.this);
            gpsManager.setGPSCallback(null);
        }

        gpsManager = null;
    }

    @Override
    protected void onDestroy() {
        destroyData();
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    // One meter tick: measures the step from the last stored point to the current fix, stores it,
    // updates running passengers' distance and fare, and sends to the server when asked or when
    // the sync count comes round. Share_Request_Id "0" is a routine tick; a real id comes from a
    // row's start button and is sent at once.
    private void setTempData(String Share_Request_Id) {
        try {
            // Counted before anything can fail, so the count advances even on a skipped tick.
            call20sec++;

            ArrayList<String> shareMeterList = new ArrayList<>();
            // The last stored point is either the seed from getMeterRide or the previous tick's
            // entry.
            String latLong = new SharedPrefs(MeterShareActivity.this).getShareRideDataLast("Share_Ride_main");
            JSONObject jsonObject = new JSONObject(latLong);
            Double mDistance = 0.0;
            if (jsonObject.has("Longitude") && jsonObject.has("Latitude"))
                mDistance = calculateDistance(jsonObject.getString("Latitude"), jsonObject.getString("Longitude"), latitude, longitude);

            // Ignore movement from inaccurate fixes or out-of-range speeds
            if (ACCURACY_LIMIT < accuracy || MIN_SPEED_LIMIT > speed || MAX_SPEED_LIMIT < speed)
                mDistance = 0.0;

            // The entry is stored even when its distance was zeroed, so the next step is measured
            // from here and a rejected jump isn't counted later; e.g. accuracy 35 against a limit
            // of 20 stores this point with Distance 0.
            JSONObject jSonData = new JSONObject();
            jSonData.put("Speed", roundDecimal(speed,2));
            jSonData.put("Accuracy", roundDecimal(accuracy,2));
            jSonData.put("Latitude", latitude);
            jSonData.put("Longitude", longitude);
            jSonData.put("Distance", mDistance);
            new SharedPrefs(MeterShareActivity.this).addShareRideData(jSonData,"Share_Ride_main");

            // Total ride distance in km from the store's metres, e.g. 3456.7 m gives 3.4567; this
            // is what the server receives as the ride distance.
            Double finalDistance = roundDecimal((new SharedPrefs(MeterShareActivity.this).getShareRideDataDistance("Share_Ride_main")/1000),5);
            Log.e("Distance_full",""+finalDistance);

            for (int i=0;i<mainDataList.size();i++){
                String Share_Meter_Id = mainDataList.get(i).getShare_Meter_Id();
                String Share_Meter_Status = mainDataList.get(i).getShare_Meter_Status();

                // Only passengers with a started meter (id not "0") and status "0" are charged for
                // this step; their ids also form the list sent to the server.
                if (!Share_Meter_Id.equals("0") && Share_Meter_Status.equals("0")){

                    shareMeterList.add(Share_Meter_Id);

                    // Row distances are km while mDistance is metres, e.g. "1.2" plus 111.19 m
                    // gives 1.31119 km.
                    Double new_distance = Double.valueOf(mainDataList.get(i).getDistance()) + (mDistance/1000);

                    new_distance = roundDecimal(new_distance,5);

                    // Worked fare: with a 2 km first block at 50 and 20 per extra km, 1.5 km costs
                    // 50 and 3.5 km costs 50 + 20 × 1.5 = 80.
                    Double distancePrice = First_Distance_Block_Price;
                    if (new_distance>First_Km_Distance_Block){
                        Double additionalDistance = new_distance - First_Km_Distance_Block;
                        distancePrice = First_Distance_Block_Price + (Additional_Distance_Price * additionalDistance);
                    }

                    // Price is kept to 2 decimals and distance to 5, both stored as strings for
                    // the row to show.
                    distancePrice = roundDecimal(distancePrice,2);
                    mainDataList.get(i).setDistance_Price(String.valueOf(distancePrice));
                    mainDataList.get(i).setDistance(String.valueOf(new_distance));
                }
            }

            // Row start: sent at once with the running meter ids joined by commas, e.g. "12,15";
            // the id not being "0" shows progress, and success reloads the ride for this request.
            if (!Share_Request_Id.equals("0")){
                String Share_Meter_List = "";
                if (shareMeterList.size()!=0)
                    Share_Meter_List = TextUtils.join(",", shareMeterList);

                sendRideData(String.valueOf(finalDistance),Share_Meter_List,latitude,longitude,false,"",0,Share_Request_Id);
            }

            // Sync with the server every 40 ticks
            if (call20sec % 40 == 0) {
                // 40 ticks of 500 ms make one sync every 20 seconds; request id "0" keeps it
                // without progress display and without a reload.
                String Share_Meter_List = "";
                if (shareMeterList.size()!=0)
                    Share_Meter_List = TextUtils.join(",", shareMeterList);

                sendRideData(String.valueOf(finalDistance),Share_Meter_List,latitude,longitude,false,"", 0, "0");
            }

            // Rebinds every row so live distance and fare change on each tick.
            meterAdapter.notifyDataSetChanged();
        }
        catch (Exception e){
            // Any failure skips only this tick; the runnable still posts the next one.
            e.printStackTrace();
        }
    }

    // Final reading for one passenger's stop: takes the last stored point and the total km and
    // hands them to geocoding, which then sends the stop request.
    private void getTempData(int pos){

        // Runs after destroyData, so no tick can append between this read and the stop request.
        String latLong = new SharedPrefs(MeterShareActivity.this).getShareRideDataLast("Share_Ride_main");
        Log.e("temp_data",latLong);
        try {

            JSONObject jsonObject = new JSONObject(latLong);

            String lat = "",lng = "";
            // Missing keys leave empty strings, which make the step 0 and, in
            // getAddressFromLatLng, an empty drop address.
            if (jsonObject.has("Latitude"))
                lat = jsonObject.getString("Latitude");
            if (jsonObject.has("Longitude"))
                lng = jsonObject.getString("Longitude");

            Double mDistance = 0.0;
            if (!lat.equals("")&&!lng.equals(""))
                mDistance = calculateDistance(lat, lng, latitude, longitude);

            Double new_distance = Double.valueOf(mainDataList.get(pos).getDistance()) + (mDistance/1000);
            new_distance = roundDecimal(new_distance,2);

            Log.e("Dist",""+new_distance);

            String share_meter_id = mainDataList.get(pos).getShare_Meter_Id();

            // The ride's total km, not this passenger's row distance, is what the stop request
            // sends as Distance.
            Double kilometers = roundDecimal((new SharedPrefs(MeterShareActivity.this).getShareRideDataDistance("Share_Ride_main")/1000),5);
            // The stop is placed at the last stored point, not at the latest fix.
            getAddressFromLatLng(String.valueOf(kilometers),share_meter_id,lat,lng,pos);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Resolves the stop point to an address with the platform Geocoder on the calling thread, then
    // sends the stop; the finally block sends even when geocoding fails, with an empty address.
    private void getAddressFromLatLng(String distance,String share_Meter_Id,String latitude,String longitude,int pos) {
        String address = "";
        try {
            LatLng latlng = new LatLng(Double.valueOf(latitude),Double.valueOf(longitude));
            Geocoder geocoder = new Geocoder(MeterShareActivity.this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latlng.latitude,latlng.longitude, 1);

            int returnedAddress = addresses.get(0).getMaxAddressLineIndex();

            if (returnedAddress==0) {
                address = addresses.get(0).getAddressLine(0) + ", "
                        + addresses.get(0).getLocality() + ", "
                        + addresses.get(0).getAdminArea() + ", "
                        + addresses.get(0).getCountryName() + "-"
                        + addresses.get(0).getPostalCode();
            }else{
                StringBuilder strReturnedAddress = new StringBuilder();

                for (int i = 0; i <= returnedAddress; i++) {
                    strReturnedAddress.append((addresses.get(0)).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex())
                        strReturnedAddress.append(", ");
                }

                address = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            sendRideData(distance,share_Meter_Id,latitude,longitude,true,address,pos,"0");
        }
    }

    // Binds one passenger per row and wires the row's actions: arrival, cancel, call, meter start,
    // stop and fare acceptance.
    @SuppressLint("RecyclerView")
    class ShareMeterAdapter extends RecyclerView.Adapter<ShareMeterAdapter.MyViewHolder> {
        private Context context = MeterShareActivity.this;
        /**
         * Shared by all rows and replaced on every bind; startLoadUsers shows and dismisses
         * whichever instance was created last.
         */
        private ProgressDialog progressDialog;

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutFare,layoutReq;
            Button btnArrival,btnCancelTrip,btnStart,btnStop,btnAccept;
            TextView tvName,tvPickAddress,tvDistanceMap,tvTotalMap,tvMobile,tvCode;
            ImageView ivCall;

            MyViewHolder(View itemView) {
                super(itemView);

                layoutFare = itemView.findViewById(R.id.layoutFare);
                layoutReq = itemView.findViewById(R.id.layoutReq);
                btnArrival = itemView.findViewById(R.id.btnArrival);
                btnCancelTrip = itemView.findViewById(R.id.btnCancelTrip);
                btnStart = itemView.findViewById(R.id.btnStart);
                btnStop = itemView.findViewById(R.id.btnStop);
                tvName = itemView.findViewById(R.id.tvName);
                tvPickAddress = itemView.findViewById(R.id.tvPickAddress);
                tvDistanceMap = itemView.findViewById(R.id.tvDistanceMap);
                tvTotalMap = itemView.findViewById(R.id.tvTotalMap);
                tvMobile = itemView.findViewById(R.id.tvMobile);
                btnAccept = itemView.findViewById(R.id.btnAccept);
                tvCode = itemView.findViewById(R.id.tvCode);
                ivCall = itemView.findViewById(R.id.ivCall);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.share_meter_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int pos) {
            // Row state follows meter id and status: id "0" is waiting (start and request
            // actions), status "0" is running (stop), otherwise finished, with accept shown until
            // Payments_Received is "1".
            holder.tvName.setText(mainDataList.get(pos).getUser_Name());
            holder.tvMobile.setText(mainDataList.get(pos).getMobile_No());
            holder.tvPickAddress.setText(mainDataList.get(pos).getPick_Locations());
            holder.tvDistanceMap.setText(mainDataList.get(pos).getDistance() + " km");
            holder.tvTotalMap.setText(Services.CURRENCY + " " +mainDataList.get(pos).getDistance_Price());
            holder.tvCode.setText("Share Ride Code : "+mainDataList.get(pos).getPassenger_Ride_Code());

            if (mainDataList.get(pos).getShare_Meter_Id().equals("0")){
                holder.layoutFare.setVisibility(View.GONE);
                holder.btnStop.setVisibility(View.GONE);
                holder.btnStart.setVisibility(View.VISIBLE);
                holder.layoutReq.setVisibility(View.VISIBLE);
                holder.btnAccept.setVisibility(View.GONE);
                holder.tvCode.setVisibility(View.GONE);
            }else{
                holder.layoutFare.setVisibility(View.VISIBLE);
                holder.layoutReq.setVisibility(View.GONE);
                holder.btnStart.setVisibility(View.GONE);
                holder.tvCode.setVisibility(View.VISIBLE);

                if (mainDataList.get(pos).getShare_Meter_Status().equals("0")){
                    holder.btnAccept.setVisibility(View.GONE);
                    holder.btnStop.setVisibility(View.VISIBLE);
                }else{
                    if (mainDataList.get(pos).getPayments_Received().equals("1")){
                        holder.btnAccept.setVisibility(View.GONE);
                        holder.btnStop.setVisibility(View.GONE);
                    }else{
                        holder.btnAccept.setVisibility(View.VISIBLE);
                        holder.btnStop.setVisibility(View.GONE);
                    }
                }
            }

            holder.btnArrival.setOnClickListener(view -> sendArrival(mainDataList.get(pos).getShare_Request_Id()));
            // Cancel sends Request_Id "0" with the passenger's Share_Request_Id, the same pairing
            // sendArrival uses.
            holder.btnCancelTrip.setOnClickListener(view -> {
                Intent intent = new Intent(context,CancelActivity.class);
                intent.putExtra("Request_Id","0");
                intent.putExtra("Share_Request_Id",mainDataList.get(pos).getShare_Request_Id());
                startActivity(intent);
            });

            progressDialog = new ProgressDialog(MeterShareActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);


            holder.ivCall.setOnClickListener(view -> {
                String User_Id = new SharedPrefs(MeterShareActivity.this).getUserId();
                String user_id = mainDataList.get(pos).getUser_Id();

                // Compares the logged-in user id with the passenger's to block calling yourself;
                // Services.QB_CALL then picks a QuickBlox call over a phone call.
                if (user_id.equals(User_Id))
                    Toast.makeText(MeterShareActivity.this, "You cant call your self", Toast.LENGTH_LONG).show();
                else{
                    if (Services.QB_CALL)
                        startLoadUsers(user_id);
                    else
                        Services.normalCall(MeterShareActivity.this,mainDataList.get(pos).getMobile_No());
                }
            });

            // Stops the loop and clears runnable before sending the start, then restarts the loop
            // with the count at 0 if it was running, whatever the server answers. After the server
            // confirms, getMeterRide calls startMeter, which starts the loop if it is still absent.
            holder.btnStart.setOnClickListener(view -> {

                boolean wasRunning = runnable!=null;
                if (runnable!=null)
                    ha.removeCallbacks(runnable);

                runnable = null;
                call20sec = 0;
                setTempData(mainDataList.get(pos).getShare_Request_Id());
                if (wasRunning)
                    callMethod();
            });
            // Hides stop at once, so the hidden button takes no further taps, and destroyData
            // halts the shared loop and GPS before the final reading.
            holder.btnStop.setOnClickListener(view -> {
                holder.btnStop.setVisibility(View.INVISIBLE);
                destroyData();
                getTempData(pos);
            });
            // Opens the fare screen for this passenger's meter in a cleared task and closes this
            // screen.
            holder.btnAccept.setOnClickListener(view -> {
                Intent intent = new Intent(MeterShareActivity.this,MeterEndActivity.class);
                intent.putExtra("Ride_Id","0");
                intent.putExtra("Road_Hire","No");
                intent.putExtra("Share_Meter_Id",mainDataList.get(pos).getShare_Meter_Id());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            // Size is read from mainDataList at call time.
            return mainDataList.size();
        }

        /**
         * Tells the server the driver has arrived for this passenger; the response is only logged
         * and no row changes.
         */
        private void sendArrival(String share_Request_Id) {
            HashMap<String, String> param = new HashMap<>();
            param.put("Accesskey", Services.Accesskey);
            param.put("Request_Id", "0");
            param.put("Share_Request_Id", share_Request_Id);

            new AsyncTaskImage(context, Services.SEND_ARRIVAL, param, true, response -> {

                    try {
                        Log.e("res_Arrival",response + "_");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

            });
        }

        /**
         * Restarts CallService with the saved QuickBlox user, if one is saved.
         */
        private void tryReLoginToChat() {
            if (new SharedPrefs(MeterShareActivity.this).hasQbUser()){
                QBUser qbUser = new SharedPrefs(MeterShareActivity.this).getQbUser();
                CallService.start(MeterShareActivity.this, qbUser);
            }
        }

        /**
         * Collects the QuickBlox ids of the given users; an empty collection gives an empty list.
         */
        private ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
            ArrayList<Integer> opponentsIds = new ArrayList<>();
            if (!selectedUsers.isEmpty()) {
                for (QBUser user : selectedUsers) {
                    opponentsIds.add(user.getId());
                }
            }
            return opponentsIds;
        }

        /**
         * Creates an audio-only session with the users read back from SharedPrefs as opponents,
         * registers it as the current session, sends a push through the app server, then opens
         * CallActivity.
         */
        private void startCall(String mobileNo) {
            Log.d("Main", "startCall()");

            ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(MeterShareActivity.this).getAllUsers());
            QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

            QBRTCClient qbrtcClient = QBRTCClient.getInstance(MeterShareActivity.this);
            QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsIds, conferenceType);
            WebRtcSessionManager.getInstance(MeterShareActivity.this).setCurrentSession(newQbRtcSession);

            sendPush(mobileNo);

            CallActivity.start(MeterShareActivity.this, false);

            Log.d("Main", "conferenceType = "+ conferenceType);
        }

        /**
         * Returns false, with a toast and a re-login attempt, when QuickBlox chat isn't logged in;
         * the call isn't retried after the re-login.
         */
        private boolean isLoggedInChat() {
            if (!QBChatService.getInstance().isLoggedIn()) {
                Toast.makeText(MeterShareActivity.this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
                tryReLoginToChat();
                return false;
            }
            return true;
        }

        /**
         * Posts the callee under User_Id and the current user under Login_User_Id; startCall
         * passes on the id it was given, which startLoadUsers takes from the row's User_Id.
         */
        private void sendPush(String MobileNo) {
            HashMap<String, String> param = new HashMap<>();
            param.put("Accesskey", Services.Accesskey);
            param.put("User_Id", MobileNo);
            param.put("Login_User_Id", new SharedPrefs(context).getUserId());

            new AsyncTaskImage(context, Services.SEND_PUSH, param, true, response -> {

                    try {
                        Log.e("res_Push",response + "_");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

            });
        }

        /**
         * Looks up the passenger's QuickBlox user by a login equal to the app user id, clears the
         * saved users and saves this one, and calls only if chat is logged in.
         */
        private void startLoadUsers(String Id) {
            if (progressDialog!=null)
                progressDialog.show();

            QBUsers.getUserByLogin(Id).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    if (progressDialog!=null)
                        progressDialog.dismiss();

                    new SharedPrefs(MeterShareActivity.this).clearDB();
                    new SharedPrefs(MeterShareActivity.this).saveUser(qbUser);

                    if (qbUser!=null){
                        if (isLoggedInChat())
                            startCall(Id);
                        // Runs for any found user, whether or not the call started.
                        new PermissionCheck(MeterShareActivity.this,"ALL");
                    }else
                        Toast.makeText(MeterShareActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(QBResponseException e) {
                    if (progressDialog!=null)
                        progressDialog.dismiss();
                    Toast.makeText(MeterShareActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // Posts meter progress or a stop. Share_Request_Id "0" marks background sends with no progress
    // display and no reload; a real id shows progress and, on Status "1", reloads the ride for
    // that request. isCompleted switches to the stop endpoint and adds Drop_Address.
    private void sendRideData(String distance,String share_Meter_Id,String Latitude,String Longitude,
                              boolean isCompleted,String Drop_Address,int pos,String Share_Request_Id){
        boolean isShow = !Share_Request_Id.equals("0");

        HashMap<String, String> param = new HashMap<>();
        param.put("Accesskey", Services.Accesskey);
        param.put("Share_Ride_Id", Share_Ride_Id);
        param.put("Distance", distance);
        param.put("Latitude", Latitude);
        param.put("Longitude", Longitude);
        param.put("Share_Meter_Id", share_Meter_Id);

        String serviceUrl = null;
        if (!isCompleted)
            serviceUrl = Services.SHARE_METER_UPDATE;
        else {
            serviceUrl = Services.SHARE_METER_UPDATE_STOP;
            param.put("Drop_Address", Drop_Address);
        }

        // Log the request without the access key
        HashMap<String, String> logParam = new HashMap<>(param);
        logParam.remove("Accesskey");
        Log.e("post",logParam.toString());

        // Only Status "1" acts; other statuses are ignored and errors are logged, changing nothing
        // locally.
        new AsyncTaskImage(this, serviceUrl, param, isShow, res -> {

                try {
                    Log.e("response_update_share", res);
                    JSONObject jsonObject = new JSONObject(res);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {

                        if (!Share_Request_Id.equals("0"))
                            getMeterRide(Share_Request_Id);

                        // After a confirmed stop the meter is torn down and the fare screen opens
                        // for the stopped meter; finish closes this screen so nothing more ticks
                        // here.
                        if (isCompleted){
                            destroyData();

                            mainDataList.get(pos).setShare_Meter_Status("1");
                            Intent intent = new Intent(MeterShareActivity.this, MeterEndActivity.class);
                            intent.putExtra("Ride_Id", "0");
                            intent.putExtra("Road_Hire", "No");
                            intent.putExtra("Share_Meter_Id", share_Meter_Id);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

        });
    }

    // Haversine distance in metres, rounded to 2 decimals
    private Double calculateDistance(String lat1,String lng1,String lat2,String lng2){
        // Stays 0.0 when the current position is empty or a coordinate fails to parse.
        Double radius = 0.0;
        if (!lat2.equals("") && !lng2.equals("")){

            try {
                LatLng origins = new LatLng(Double.valueOf(lat1),Double.valueOf(lng1));
                LatLng dest = new LatLng(Double.valueOf(lat2),Double.valueOf(lng2));

                double originLat = origins.latitude;
                double destLat = dest.latitude;
                double originLng = origins.longitude;
                double destLng = dest.longitude;

                double dLat = Math.toRadians(destLat - originLat);
                double dLon = Math.toRadians(destLng - originLng);

                double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                        + Math.cos(Math.toRadians(originLat)) * Math.cos(Math.toRadians(destLat))
                        * Math.sin(dLon / 2) * Math.sin(dLon / 2);

                // Central angle in radians; 6371 km is the mean Earth radius, so e.g. 0.001
                // degrees of latitude gives about 0.11119 km.
                double c = 2 * Math.asin(Math.sqrt(a));
                double kilometers = (6371 * c);

                // Converted to metres and rounded, so that example returns 111.19.
                kilometers = roundDecimal((kilometers/1 * 1000),2);
                radius = kilometers;

                return  radius;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return radius;
    }

    // Rounds half up at the given places through a BigDecimal built from the double's exact binary
    // value, e.g. 1.23456 to 2 places gives 1.23; the result is a double again, so trailing zeros
    // of the scale are not kept.
    private double roundDecimal(double value, int preci){
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(preci, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public void onGPSUpdate(Location location) {
        // GPSManager reports speed in m/s; it is stored in km/h so it compares directly with the
        // speed limits.
        speed = convertSpeed(location.getSpeed());
        accuracy = location.getAccuracy();
        setSpeedText(String.valueOf(roundDecimal(speed,2))+" km/h");
    }

    private void setSpeedText(String speed) {

        Spannable spannable = new SpannableString(speed);
        int idx = speed.indexOf(' ');
        spannable.setSpan(sizeSpanLarge, 0, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(sizeSpanSmall, idx + 1, speed.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // m/s to km/h
    private double convertSpeed(double speed){
        // E.g. 10 m/s × 3600 / 1000 = 36 km/h.
        return ((speed * 3600) / 1000);
    }

    // Opens a Google Maps directions URL from the driver's last position to the tapped marker; a
    // toast asks to wait while no position is known.
    private void callMarkerClick(Marker marker){
        String saddr;
        if (pastCurrLatLng == null) {
            Toast.makeText(this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
        }else {
            try {
                // saddr is the origin and daddr the destination, each as a latitude,longitude
                // pair.
                saddr = "http://maps.google.com/maps?saddr=" + pastCurrLatLng.latitude + "," + pastCurrLatLng.longitude + "&daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse(saddr));
                startActivity(navigate);
            } catch (Exception ex) {
                // A failure to start the Intent, such as no app handling it, shows this toast
                // instead of crashing.
                Toast.makeText(this, "Google map app not installed", Toast.LENGTH_LONG).show();
            }
        }
    }
}
