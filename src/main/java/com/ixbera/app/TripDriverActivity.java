/*
 * Runs the driver's screen between accepting a ride request and starting the trip. Once the map is
 * ready it loads the request from the server, fills the passenger card and drops a red pickup
 * marker. Given location permission, it also connects a location client whose updates move the
 * driver's green marker and keep currentLatLng current. When the server confirms the arrival
 * notice, a boarding deadline is shown and an automatic move to the meter screen is scheduled
 * after BOARD_TIME; the start button makes that move at once. A broadcast of type
 * Request_Reject_Client closes the screen, and the call icon starts either an in-app audio call
 * through QuickBlox or a normal phone call.
 */
package com.ixbera.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.app.QB.CallService;
import com.ixbera.app.QB.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the connection callbacks and the location listener itself, so the client built in
 * buildGoogleApiClient reports to onConnected and onLocationChanged here.
 */
public class TripDriverActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener{

    /**
     * Null until getMapAsync delivers it. The traffic checkbox checks for null, while
     * onLocationChanged and the request handler use it directly; both are only set up from inside
     * the map-ready callback, so the map exists by then.
     */
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Replaced on every location update: the old marker is removed before the new one is added, so
     * only one driver marker is ever shown.
     */
    Marker driverMarker;
    GoogleApiClient mGoogleApiClient;
    CheckBox cbTraffic;
    CardView cardAddress;
    TextView tvHide;

    TextView tvPickAddress;
    TextView tvPickTime;
    ImageView ivUser;
    ImageView ivCall;
    ImageView ivArrival;
    TextView tvRate;
    TextView tvName;
    TextView tvMobile;
    Button btnCancelTrip;
    Button btnStartTrip;
    LinearLayout layoutPickup;

    /**
     * Read from the launching intent and passed on to every server call, to the cancel screen and
     * to the meter screen.
     */
    String Request_Id;

    /**
     * Receives the app-wide messageBrodCast action registered in onCreate. Only the
     * Request_Reject_Client type acts: it shows the sent message and leaves through onBackPressed.
     * Other types are ignored.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras=intent.getExtras();
            String Type=extras.getString("Type");
            String msg=extras.getString("msg");
            if (Type.equals("Request_Reject_Client")){
                Toast.makeText(TripDriverActivity.this, msg, Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
    };

    /**
     * Boarding wait in milliseconds, read in onCreate from a value in seconds, so a stored "120"
     * gives 120000. The same number sets the delay of the auto-start and the deadline shown by
     * setCurrDate.
     */
    int BOARD_TIME;
    LatLng pickLatLng;
    LatLng dropLatLng;
    /**
     * Set only after the server confirms the arrival notice. A second tap on the arrival icon then
     * shows a toast instead of sending again.
     */
    boolean isSend;

    /**
     * The pending auto-start task, kept in a field so that openNextPage and onDestroy can cancel
     * it.
     */
    Runnable runnable;

    //For GPS
    private final int REQUEST_LOCATION = 10001;
    /**
     * Created along with the activity on the main thread, so the delayed auto-start runs on the UI
     * thread.
     */
    final Handler ha = new Handler();

    /**
     * Latest driver position. It stays null until the first location update, and both external
     * navigation and openNextPage refuse to go on while it is null.
     */
    LatLng currentLatLng;

    private ProgressDialog progressDialog;
    /**
     * "0" means no callee yet. getSingleRequest replaces it with the passenger's id and fills
     * Mobile_No.
     */
    String Call_User_Id="0", Mobile_No="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_driver);
        // Paired with unregisterReceiver in onDestroy, so the receiver stays active for the whole
        // life of the activity, including while it is in the background.
        registerReceiver(fcmReceiver,new IntentFilter("messageBrodCast"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Request_Id = getIntent().getStringExtra("Request_Id");

        isSend=false;
        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());

        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        cardAddress = findViewById(R.id.cardAddress);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvHide = findViewById(R.id.tvHide);

        cbTraffic = findViewById(R.id.cbTraffic);
        ivArrival = findViewById(R.id.ivArrival);
        ivCall = findViewById(R.id.ivCall);
        tvRate = findViewById(R.id.tvRate);
        ivUser = findViewById(R.id.ivUser);
        tvName = findViewById(R.id.tvName);
        tvMobile = findViewById(R.id.tvMobile);
        btnCancelTrip = findViewById(R.id.btnCancelTrip);
        btnStartTrip = findViewById(R.id.btnStartTrip);
        tvPickTime = findViewById(R.id.tvPickTime);

        layoutPickup = findViewById(R.id.layoutPickup);
        // Kept hidden until setCurrDate fills in the boarding deadline. INVISIBLE keeps its space
        // in the layout.
        layoutPickup.setVisibility(View.INVISIBLE);

        // Opens external navigation from the driver's position to the pickup point through a view
        // intent. Both points must be known first, and a failure to start the intent is reported
        // as a toast.
        tvHide.setOnClickListener(view -> {
            if (currentLatLng==null){
                Toast.makeText(TripDriverActivity.this, "Please wait until your location fetch", Toast.LENGTH_LONG).show();
            }
            else if (pickLatLng==null){
                Toast.makeText(TripDriverActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    String implicitCallUri = "http://maps.google.com/maps?saddr=" + currentLatLng.latitude + "," + currentLatLng.longitude + "&daddr=" + pickLatLng.latitude + "," + pickLatLng.longitude;
                    Intent implicitCallIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(implicitCallUri));
                    startActivity(implicitCallIntent);
                } catch (Exception e) {
                    Toast.makeText(TripDriverActivity.this, "Google map app not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            // The response handler draws on mMap, so the request is sent once the map is ready.
            getSingleRequest();

            // Below API 23, permissions are granted at install, so the client is built directly.
            // From 23 on, it is built only if fine location is already granted; otherwise
            // mGoogleApiClient stays null and currentLatLng never gets a value.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                int hasLoc = ContextCompat.checkSelfPermission(TripDriverActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasLoc == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            }
            else {
                buildGoogleApiClient();
            }

        });

        // Has an effect only once mMap exists; toggles made before the map loads change nothing.
        cbTraffic.setOnCheckedChangeListener((compoundButton, b) -> {
            if (mMap!=null) {
                if (b) {
                    mMap.setTrafficEnabled(false);
                } else {
                    mMap.setTrafficEnabled(true);
                }
            }
        });

        // Sends Share_Request_Id "0" to the cancel screen, the same value sendArrival sends to the
        // server.
        btnCancelTrip.setOnClickListener(view -> {
            Intent iCan = new Intent(TripDriverActivity.this,CancelActivity.class);
            iCan.putExtra("Request_Id",Request_Id);
            iCan.putExtra("Share_Request_Id","0");
            startActivity(iCan);
        });

        // Manual start: opens the meter with isMeterStart false, unlike the delayed auto-start,
        // which passes true.
        btnStartTrip.setOnClickListener(view -> openNextPage(false));

        ivArrival.setOnClickListener(view -> {
            if (!isSend){
                sendArrival();
            }
            else {
                Toast.makeText(TripDriverActivity.this, "You already send arrival notification to passenger", Toast.LENGTH_LONG).show();
            }
        });

        progressDialog=new ProgressDialog(TripDriverActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // The passenger id, not the phone number, decides whether a call is allowed: it must be
        // set, not "0", and different from the logged-in user. Services.QB_CALL then picks the
        // in-app audio call, which looks up the id as a QuickBlox login, or a plain phone call to
        // Mobile_No.
        ivCall.setOnClickListener(view -> {
            String User_Id = new SharedPrefs(TripDriverActivity.this).getUserId();
            if (Call_User_Id.equals(User_Id)){
                Toast.makeText(TripDriverActivity.this, "You cant call your self", Toast.LENGTH_LONG).show();
            }
            else if (Call_User_Id.equals("") || Call_User_Id.equals("0")){
                Toast.makeText(TripDriverActivity.this, "You cant call", Toast.LENGTH_LONG).show();
            }
            else {
                if (Services.QB_CALL) {
                    startLoadUsers(Call_User_Id);
                }
                else {
                    Services.normalCall(TripDriverActivity.this,Mobile_No);
                }
            }
        });

        // An empty stored value means no wait, so the auto-start fires right after arrival is
        // confirmed.
        BOARD_TIME = 0;
        String boardingTime = new SharedPrefs(TripDriverActivity.this).getDataPage1("Board_Time");
        if (!boardingTime.equals(""))
            BOARD_TIME = Integer.parseInt(boardingTime) * 1000;
        else
            BOARD_TIME = 0;

    }

    /**
     * Connects the client asynchronously, and onConnected then starts the updates. gps() runs
     * right away so the user is asked to turn location on if GPS is off.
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
     * Cancels any pending auto-start so it cannot open the meter after this screen is gone. Then
     * it unregisters the receiver and hands the client to Services.releaseLocation.
     * mGoogleApiClient is null here when the permission was missing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (runnable!=null)
            ha.removeCallbacks(runnable);
        unregisterReceiver(fcmReceiver);
        Services.releaseLocation(mGoogleApiClient, this);
    }

    /**
     * Reads the GPS provider state. If reading it fails, GPS counts as off, so enableLoc still
     * asks for the setting.
     */
    public void gps() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean GpsStatus = false;
        try {
            GpsStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!GpsStatus){
            enableLoc();
        }
    }

    /**
     * Asks Play services whether the device settings meet a high-accuracy request. When the result
     * needs user action, the system resolution dialog opens with REQUEST_LOCATION as its request
     * code; other status codes, success included, do nothing.
     */
    private void enableLoc() {

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // These intervals only shape the settings check; the updates actually received use the
            // request built in onConnected.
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

                        status.startResolutionForResult(TripDriverActivity.this, REQUEST_LOCATION);

                    } catch (IntentSender.SendIntentException e) {

                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Requests balanced-power updates at a 100 ms interval, delivered to onLocationChanged. The
     * permission is checked again because the fused API call requires it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        int hasLoc = ContextCompat.checkSelfPermission(TripDriverActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLoc == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }




    }

    /**
     * Schedules the automatic move to the meter, with isMeterStart true, BOARD_TIME ms from now;
     * with 300000 it fires five minutes after confirmation. openNextPage also cancels this task,
     * so a manual start first stops it from firing later.
     */
    public void callMethod() {
        runnable = () -> {
            openNextPage(true);
            ha.removeCallbacks(runnable);
        };
        ha.postDelayed(runnable, BOARD_TIME);
    }

    /**
     * Shows the clock time when boarding should end: now plus BOARD_TIME, in 24-hour HH:mm:ss. At
     * 14:58:30 with 120000 ms it shows 15:00:30. callMethod uses the same offset, so the label and
     * the auto-start agree.
     */
    public void setCurrDate() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MILLISECOND, BOARD_TIME);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

            String newTime = sdf.format(cal.getTime());

            layoutPickup.setVisibility(View.VISIBLE);
            tvPickTime.setText(newTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the fix's provider label; only latitude and longitude are read below.
        location.setProvider(LocationManager.GPS_PROVIDER);

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        currentLatLng=latLng;

        if (driverMarker!=null)
            driverMarker.remove();

        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.title("Your Location");
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        driverMarker = mMap.addMarker(options);

        // The camera zooms to level 15 only when the view is further out than that, so a closer
        // zoom the driver picked is kept while the marker moves.
        float targetZoomLevel = mMap.getCameraPosition().zoom;

        if(targetZoomLevel < 15)
        {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(15).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }



    /**
     * Posts the request id, the user type as Category and Require_Time "No" to GET_SINGLE_REQUEST.
     * From the response's Request object it fills the passenger card, sets the callee id and phone
     * number, adds the pickup marker, and stores the pickup and drop points. A missing key or
     * unparsable coordinate jumps to the catch and leaves every later step undone, so pickLatLng
     * can stay null and navigation keeps asking the driver to wait.
     */
    public void getSingleRequest(){
        HashMap<String, String> param=new HashMap<>();
        param.put("Accesskey",Services.Accesskey);
        param.put("Request_Id",Request_Id);
        param.put("Require_Time","No");
        param.put("Category",new SharedPrefs(TripDriverActivity.this).getUserType());

        new AsyncTaskImage(TripDriverActivity.this, Services.GET_SINGLE_REQUEST, param, true, result -> {
            try {
                JSONObject jObj=new JSONObject(result).getJSONObject("Request");
                String Drop_Latitude=jObj.getString("Drop_Latitude");
                String Drop_Longitude=jObj.getString("Drop_Longitude");
                String Pick_Latitude=jObj.getString("Pick_Latitude");
                String Pick_Longitude=jObj.getString("Pick_Longitude");
                String Pick_Locations=jObj.getString("Pick_Locations");
                String User_Name=jObj.getString("User_Name");
                String Profile_Image=jObj.getString("Profile_Image");
                             Mobile_No=jObj.getString("Mobile_No");
                String Login_Type=jObj.getString("Login_Type");
                String Rate=jObj.getString("Rate");
                String User_Id=jObj.getString("User_Id");

                tvRate.setText(Rate);
                Call_User_Id=User_Id;
                tvName.setText(User_Name);
                tvMobile.setText(Mobile_No);

                tvPickAddress.setText(Pick_Locations);

                // Opens the dialer with the number filled in, but only once the CALL permission
                // check passes; an empty number gets a toast instead.
                tvMobile.setOnClickListener(view -> {
                    boolean isPermission=new PermissionCheck(TripDriverActivity.this,"CALL").checkPermission();

                    if (isPermission) {
                        if (Mobile_No.equals("")){
                            Toast.makeText(TripDriverActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + Mobile_No));
                            try {
                                startActivity(intent);
                            } catch (Exception e12) {
                                e12.printStackTrace();
                                Toast.makeText(TripDriverActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                String imageUrl;
                // For App logins the image value is a file name appended to USER_IMAGES; for other
                // login types it is used as it stands.
                if (Login_Type.equals("App")){
                    imageUrl= Services.USER_IMAGES+Profile_Image;
                }
                else {
                    imageUrl=Profile_Image;
                }
                // Shows the default user icon as a thumbnail while the photo loads, then
                // circle-crops the result into ivUser.
                Glide.with(TripDriverActivity.this).load(imageUrl)
                        .thumbnail( Glide.with(TripDriverActivity.this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);

                pickLatLng=new LatLng(Double.valueOf(Pick_Latitude),Double.valueOf(Pick_Longitude));
                MarkerOptions options = new MarkerOptions();
                options.position(pickLatLng);
                options.title("Pick Location");
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                mMap.addMarker(options);

                float targetZoomLevel = mMap.getCameraPosition().zoom;

                if(targetZoomLevel < 15)
                {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(pickLatLng)
                            .zoom(15).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

                // The drop point is not drawn on this screen; it is only passed on to the meter.
                dropLatLng=new LatLng(Double.valueOf(Drop_Latitude),Double.valueOf(Drop_Longitude));

            }
            catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Cancels the auto-start first, so a manual start and the timer cannot both open the meter.
     * The current position becomes the trip's actual start, with its geocoded address. The planned
     * pickup and drop LatLng values go along as parcelables and are null if the request failed to
     * load. finish() removes this screen from the back stack.
     */
    private void openNextPage(boolean isMeterStart){
        if (runnable!=null)
            ha.removeCallbacks(runnable);

        if (currentLatLng==null){
            Toast.makeText(TripDriverActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
        }
        else {
            Intent meter = new Intent(TripDriverActivity.this, MeterActivity.class);
            meter.putExtra("Request_Id", Request_Id);
            meter.putExtra("Pick_Latitude", String.valueOf(currentLatLng.latitude));
            meter.putExtra("Pick_Longitude", String.valueOf(currentLatLng.longitude));
            // Geocoding runs synchronously on the UI thread, and an empty string is sent if it
            // fails.
            meter.putExtra("Pick_Address", getAddressFromLatLng(currentLatLng));

            meter.putExtra("Pick_Location", pickLatLng);
            meter.putExtra("Drop_Location", dropLatLng);
            meter.putExtra("isMeterStart", isMeterStart);
            meter.putExtra("Ride_Id", "0");
            startActivity(meter);
            finish();
        }
    }

    private String getAddressFromLatLng(LatLng currentLatLng) {
        String fullAddress="";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(currentLatLng.latitude, currentLatLng.longitude, 1);

            int maxAddr=addresses.get(0).getMaxAddressLineIndex();
            if (maxAddr==0){
                fullAddress=addresses.get(0).getAddressLine(0)+", "+addresses.get(0).getLocality()+", "+addresses.get(0).getAdminArea()+", "+addresses.get(0).getCountryName()+"-"+addresses.get(0).getPostalCode();
            }
            else {
                StringBuilder addr=new StringBuilder();
                for (int l=0;l<=maxAddr;l++){
                    addr.append(addresses.get(0).getAddressLine(l));
                    if (!(l==addresses.get(0).getMaxAddressLineIndex())){
                        addr.append(", ");
                    }
                }
                fullAddress=addr.toString();
            }
            return fullAddress;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return fullAddress;
    }

    /**
     * Only Status "1" marks the arrival as sent and starts the deadline display and the timer. Any
     * other status, or a parse error, leaves isSend false, so the driver can tap again.
     */
    private void sendArrival(){
        HashMap<String, String> param = new HashMap<>();
        param.put("Accesskey", Services.Accesskey);
        param.put("Request_Id", Request_Id);
        param.put("Share_Request_Id", "0");
        new AsyncTaskImage(TripDriverActivity.this, Services.SEND_ARRIVAL, param, true, result -> {
            try {
                Log.e("res_Arrival",result+"_");

                JSONObject jObj=new JSONObject(result);
                String Status=jObj.getString("Status");
                if (Status.equals("1")){
                    isSend=true;
                    setCurrDate();
                    callMethod();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts CallService with the saved chat user, if one exists. It does not retry the call that
     * failed.
     */
    private void tryReLoginToChat() {

        if (new SharedPrefs(TripDriverActivity.this).hasQbUser()){
            QBUser qbUser = new SharedPrefs(TripDriverActivity.this).getQbUser();
            CallService.start(TripDriverActivity.this, qbUser);
        }

    }

    /**
     * Collects the ids of all the given users in iteration order; an empty collection gives an
     * empty list.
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
     * Every user saved in SharedPrefs becomes an opponent. startLoadUsers clears that store and
     * saves only the looked-up passenger just before calling this, so the session targets that
     * user. The session is registered with WebRtcSessionManager before CallActivity opens, and the
     * push request runs asynchronously.
     */
    private void startCall(String Call_Id) {
        Log.d("Main", "startCall()");
        Collection<QBUser> allUsers=new SharedPrefs(TripDriverActivity.this).getAllUsers();
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(allUsers);
        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        QBRTCSession newQbRtcSession = QBRTCClient.getInstance(this).createNewSessionWithOpponents(opponentsIds, conferenceType);
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        sendPush(Call_Id);

        CallActivity.start(TripDriverActivity.this, false);
        Log.d("Main", "conferenceType = " + conferenceType);
    }

    /**
     * Posts the callee id and the logged-in user id to SEND_PUSH; the response is only logged.
     */
    private void sendPush(String Call_Id) {
        HashMap<String, String> param = new HashMap<>();
        param.put("Accesskey", Services.Accesskey);
        param.put("User_Id", Call_Id);
        param.put("Login_User_Id", new SharedPrefs(TripDriverActivity.this).getUserId());
        new AsyncTaskImage(TripDriverActivity.this, Services.SEND_PUSH, param, true, result1 -> {
            try {
                Log.e("res_Push",result1+"_");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * When the chat session is down, it shows a toast, starts a re-login and returns false. The
     * current call attempt is dropped and the user must tap again.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(TripDriverActivity.this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Looks up the callee on QuickBlox by login while a non-cancelable progress dialog is shown.
     * The dialog is dismissed on both success and error.
     */
    private void startLoadUsers(String Login) {

        if (progressDialog!=null) {
            progressDialog.show();
        }
        QBUsers.getUserByLogin(Login).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
                // Clearing before saving means startCall sees only this user, never users from an
                // earlier lookup.
                new SharedPrefs(TripDriverActivity.this).clearDB();
                new SharedPrefs(TripDriverActivity.this).saveUser(qbUser);
                if (qbUser != null) {
                    if (isLoggedInChat()) {
                        startCall(Login);
                    }
                        new PermissionCheck(TripDriverActivity.this, "ALL");
                }
                else {
                    Toast.makeText(TripDriverActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
                Toast.makeText(TripDriverActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
