/*
 * Shows a passenger the live state of one accepted trip: the driver's details, the pickup point
 * with its time label, and the driver's position on a map. The screen runs in one of two modes,
 * either a normal ride or a shared ride; an id of "0" in Request_Id selects shared mode. Both
 * modes reload the same JSON shape from the server, once at start and then every 30 seconds. Push
 * broadcasts can move the passenger to the meter screen or back to the main screen. Call taps use
 * either a QuickBlox audio call or the phone dialer.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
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
import com.ixbera.app.Helpers.CustomRatingBar;
import com.ixbera.app.Helpers.MapUtils;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements ConnectionCallbacks so that the GoogleApiClient built in buildGoogleApiClient reports
 * back to this activity; the lint suppression covers the literal strings passed to setText.
 */
@SuppressLint("SetTextI18n")
public class TripPassengerActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks
{
    /**
     * View references bound once in onCreate; each server refresh overwrites their contents.
     */
    TextView tvName,tvInfo,tvTripType,tvMobile,tvRate;
    Button btnCancel;
    ImageView ivUser,ivVehicle,ivCall;
    SupportMapFragment mapFragment;
    GoogleMap mMap;
    GoogleApiClient mGoogleApiClient;
    /**
     * Markers are kept so the next refresh can remove them before redrawing; the LatLngs hold the
     * last positions parsed from the server.
     */
    Marker pickMarker,driverMarker;
    LatLng pickLatLng,driverLatLng;
    CustomRatingBar customRating;
    /**
     * Exactly one of these is expected to be a real id. Request_Id "0" means shared-ride mode, and
     * the cancel button, the poller and the push receiver all branch on that.
     */
    String Request_Id,Share_Request_Id;
    /**
     * Empty until the first response arrives; the dialer click handler checks for "" before
     * dialing.
     */
    String Mobile_No = "";
    /**
     * "0" until a response sets it, so a call tap before the first load falls into the "You cant
     * call" branch.
     */
    String Call_User_Id = "0";
    /**
     * Cached pickup time label. When the server replies before the map is ready, the map callback
     * uses it to draw the marker.
     */
    String pickTime;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_passenger);
        // Registered before any request starts, so a push that arrives during the first load is
        // still handled; onDestroy unregisters it.
        registerReceiver(fcmReceiver, new IntentFilter("messageBrodCast"));

        Request_Id = getIntent().getStringExtra("Request_Id");
        Share_Request_Id = getIntent().getStringExtra("Share_Request_Id");

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        tvName = findViewById(R.id.tvName);
        tvInfo = findViewById(R.id.tvInfo);
        ivCall = findViewById(R.id.ivCall);
        ivUser = findViewById(R.id.ivUser);
        ivVehicle = findViewById(R.id.ivVehicle);
        tvTripType = findViewById(R.id.tvTripType);
        btnCancel = findViewById(R.id.btnCancel);
        tvRate = findViewById(R.id.tvRate);
        customRating = findViewById(R.id.customRating);
        tvMobile = findViewById(R.id.tvMobile);

        // The map and the first server response can arrive in either order. If the response comes
        // first, putPickMarker only stores pickTime because mMap is null, and this callback then
        // draws the marker from it.
        mapFragment.getMapAsync(googleMap ->
        {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100.0f);
            if (pickTime != null)
            {
                putPickMarker(pickTime);
            }

            // The location client is built only when fine location is already granted on Android 6
            // and later; no permission request is made here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (ContextCompat.checkSelfPermission(TripPassengerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    buildGoogleApiClient();
                }
            }
            else
            {
                buildGoogleApiClient();
            }
        });
        btnCancel.setOnClickListener(view ->
        {
            // Passes through only the id for the active mode and sends "0" for the other, so the
            // next screen sees the same convention.
            if(!Request_Id.equals("0"))
            {
                Intent intent = new Intent(TripPassengerActivity.this, CancelActivity.class);
                intent.putExtra("Request_Id", Request_Id);
                intent.putExtra("Share_Request_Id","0");
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(TripPassengerActivity.this, CancelActivity.class);
                intent.putExtra("Request_Id", "0");
                intent.putExtra("Share_Request_Id",Share_Request_Id);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(TripPassengerActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // Checks run in order: calling yourself, then no id loaded yet ("" or "0"), then the real
        // call. Services.QB_CALL chooses between a QuickBlox call and the phone dialer with
        // Mobile_No.
        ivCall.setOnClickListener(view ->
        {
            String Login_User_Id = new SharedPrefs(TripPassengerActivity.this).getUserId();
            if(Call_User_Id.equals(Login_User_Id))
            {
                Toast.makeText(TripPassengerActivity.this, "You cant call your self", Toast.LENGTH_LONG).show();
            }
            else if(Call_User_Id.equals("") || Call_User_Id.equals("0"))
            {
                Toast.makeText(TripPassengerActivity.this, "You cant call", Toast.LENGTH_LONG).show();
            }
            else
            {
                if(Services.QB_CALL)
                {
                    startLoadUsers(Call_User_Id);
                }
                else
                {
                    Services.normalCall(TripPassengerActivity.this,Mobile_No);
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());
        // Starts the 30-second poll and fires the first load right away.
        callMethod();
    }
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(TripPassengerActivity.this, MainActivity.class);
        // Clears the task so that back goes to a fresh MainActivity, not to earlier trip screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the poll so no request or UI update runs after the activity is gone.
        unregisterReceiver(fcmReceiver);
        if (runnable != null)
        {
            handler.removeCallbacks(runnable);
        }
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
    }
    /**
     * Handles pushes rebroadcast under "messageBrodCast". The extras hold Id, Type and msg; the
     * local Request_Id shadows the field and holds the pushed id.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle b = intent.getExtras();
            String Request_Id = b.getString("Id");
            String Type = b.getString("Type");
            String msg = b.getString("msg");

            // Normal-ride mode reacts only to Request_Reject and Meter_Start. Shared mode reacts
            // only to the "Share_" types, so a push for the other mode is ignored.
            if(Share_Request_Id.equals("0"))
            {
                if(Type.equals("Request_Reject"))
                {
                    Toast.makeText(TripPassengerActivity.this, msg, Toast.LENGTH_LONG).show();
                    Intent intent1 = new Intent(context, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent1);
                    finish();
                }
                else if (Type.equals("Meter_Start"))
                {
                    // The meter screen takes the same pair convention: the ride id is set and
                    // Share_Meter_Id is "0".
                    Intent intent1 = new Intent(context,MeterPassengerActivity.class);
                    intent1.putExtra("Ride_Id",Request_Id);
                    intent1.putExtra("Share_Meter_Id","0");
                    startActivity(intent1);
                    finish();
                }

            }
            else
            {
                if(Type.equals("Share_Request_Reject"))
                {
                    Toast.makeText(TripPassengerActivity.this, msg, Toast.LENGTH_LONG).show();
                    Intent intent1 = new Intent(context, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent1);
                    finish();
                }
                else if (Type.equals("Share_Meter_Start"))
                {
                    Intent intent1 = new Intent(context,MeterPassengerActivity.class);
                    // Mirror of the normal case: Share_Meter_Id holds the pushed id and Ride_Id is
                    // "0".
                    intent1.putExtra("Share_Meter_Id",Request_Id);
                    intent1.putExtra("Ride_Id","0");
                    startActivity(intent1);
                    finish();
                }
            }
        }
    };
    /**
     * connect() is asynchronous, so gps() runs while the client may still be connecting; the
     * settings check in enableLoc goes through the same client.
     */
    private synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }
    /**
     * Checks only the GPS provider. If the check throws, gps_enabled stays false and the settings
     * prompt is still tried.
     */
    public void gps()
    {
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        if(!gps_enabled)
        {
            enableLoc();
        }
    }
    /**
     * Asks Play services whether the device settings meet a high-accuracy request with a 30 s
     * interval and a 5 s fastest interval. setAlwaysShow(true) asks for the settings dialog to be
     * shown to the user.
     */
    private void enableLoc()
    {
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.connect();

            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(30 * 1000);
            mLocationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(result1 ->
            {
                final Status status = result1.getStatus();
                // Only RESOLUTION_REQUIRED shows the system dialog, with REQUEST_LOCATION as the
                // request code. Other statuses, and a failed send that is caught silently, leave
                // the settings unchanged.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                {
                    try
                    {
                        status.startResolutionForResult(TripPassengerActivity.this, REQUEST_LOCATION);
                    }
                    catch (IntentSender.SendIntentException e)
                    {

                    }
                }
            });
        }
    }
    private final int REQUEST_LOCATION = 10001;
    @Override
    public void onConnected(Bundle bundle)
    {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }
    @Override
    public void onConnectionSuspended(int i) {}
    /**
     * The handler runs on the main thread, so the poll and its UI updates stay on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * postDelayed takes milliseconds, so 30000 schedules a refresh every 30 seconds.
     */
    int GET_GPS_GAP_SECONDS = 30000;
    Runnable runnable;
    void callMethod()
    {
         // The runnable schedules itself again after each run. The chain continues until onDestroy
         // removes the callbacks.
         runnable = new Runnable() {
            @Override
            public void run()
            {
                if(!Request_Id.equals("0"))
                {
                    getSingleRequest();
                }
                else
                {
                    getSingleShareRequest();
                }
                handler.postDelayed(this, GET_GPS_GAP_SECONDS);
            }
        };
        handler.postDelayed(runnable, GET_GPS_GAP_SECONDS);
        if(!Request_Id.equals("0"))
        {
            getSingleRequest();
        }
        else
        {
            getSingleShareRequest();
        }
    }
    /**
     * Loads a normal ride. Require_Time "Yes" asks for the Time field used as the pickup label,
     * and Category sends the stored user type.
     */
    public void getSingleRequest()
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("Accesskey", Services.Accesskey);
        data.put("Request_Id", Request_Id);
        data.put("Require_Time", "Yes");
        data.put("Category",new SharedPrefs(TripPassengerActivity.this).getUserType());
        new AsyncTaskImage(TripPassengerActivity.this, Services.GET_SINGLE_REQUEST, data, true, response ->
        {
            try
            {
                // Any missing key, or a Rate or coordinate that will not parse, throws into the
                // catch below. Every step after the failing line is skipped for this refresh.
                JSONObject jo = new JSONObject(response).getJSONObject("Request");
                
                String Pick_Latitude = jo.getString("Pick_Latitude");
                String Pick_Longitude = jo.getString("Pick_Longitude");
                String User_Name = jo.getString("User_Name");
                String User_Image = jo.getString("Profile_Image");
                String Login_Type = jo.getString("Login_Type");
                Mobile_No = jo.getString("Mobile_No");
                String Trip_Mode = jo.getString("Trip_Mode");
                String Vehicle_Image = jo.getString("Car_Image");
                String Vehicle_Reg_Number = jo.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = jo.getString("Vehicle_Brand");
                String Brand_Model = jo.getString("Brand_Model");
                String Rate = jo.getString("Rate");
                String Latitude = jo.getString("Latitude");
                String Longitude = jo.getString("Longitude");
                String Time = jo.getString("Time");
                String User_Id = jo.getString("User_Id");

                tvRate.setText(Rate);
                // Setting Call_User_Id here makes the call button usable after the first
                // successful load.
                Call_User_Id = User_Id;
                // Rate is parsed as a float, so "4.5" gives a 4.5 score. A non-numeric value such
                // as "" throws, and the labels and map after this line stay unchanged for this
                // refresh.
                customRating.setScore(Float.parseFloat(Rate));
                tvMobile.setText(Mobile_No);
                tvName.setText(User_Name);
                tvInfo.setText(Brand_Model+"-"+Vehicle_Reg_Number+"-"+Vehicle_Brand);
                // Trip_Mode "1" is shown as Taxi, "2" as Share and "3" as Taxi + Share; any other
                // value leaves the label empty.
                String Trip_Type="";
                if(Trip_Mode.equals("1"))
                {
                    Trip_Type = "Taxi";
                }
                if(Trip_Mode.equals("2"))
                {
                    Trip_Type = "Share";
                }
                if(Trip_Mode.equals("3"))
                {
                    Trip_Type = "Taxi + Share";
                }
                tvTripType.setText(Trip_Type);
                // Replaced on every refresh. The handler reads the Mobile_No field when tapped, so
                // it uses the latest number.
                tvMobile.setOnClickListener(view ->
                {
                    // The dialer opens only when PermissionCheck reports the CALL permission as
                    // granted; otherwise the tap does nothing here.
                    if (new PermissionCheck(TripPassengerActivity.this, "CALL").checkPermission())
                    {
                        if (Mobile_No.equals("")) {
                            Toast.makeText(TripPassengerActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent_call = new Intent(Intent.ACTION_DIAL);
                            intent_call.setData(Uri.parse("tel:" + Mobile_No));
                            try {
                                startActivity(intent_call);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(TripPassengerActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Only "App" logins get the USER_IMAGES prefix; other login types use
                // Profile_Image as given.
                if(Login_Type.equals("App"))
                {
                    User_Image = Services.USER_IMAGES+User_Image;
                }
                // The bundled user icon loads as a thumbnail while the remote image arrives; both
                // images are circle-cropped.
                Glide.with(TripPassengerActivity.this).load(User_Image).thumbnail(Glide.with(TripPassengerActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivUser);
                Glide.with(TripPassengerActivity.this).load(Services.DRIVER_VEHICLE_IMAGES+Vehicle_Image).apply(RequestOptions.circleCropTransform()).into(ivVehicle);

                // Both points are rebuilt on each refresh, and putPickMarker redraws the pickup
                // and driver markers from them.
                pickLatLng = new LatLng(Double.valueOf(Pick_Latitude),Double.valueOf(Pick_Longitude));
                driverLatLng = new LatLng(Double.valueOf(Latitude),Double.valueOf(Longitude));
                
                putPickMarker(Time);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        });
    }
    /**
     * Same flow as getSingleRequest for a shared ride, posting Share_Request_Id to the share
     * endpoint. Here the click handler is set after the markers are drawn.
     */
    public void getSingleShareRequest()
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("Accesskey", Services.Accesskey);
        data.put("Share_Request_Id", Share_Request_Id);
        data.put("Require_Time", "Yes");
        data.put("Category",new SharedPrefs(TripPassengerActivity.this).getUserType());
        new AsyncTaskImage(TripPassengerActivity.this, Services.GET_SINGLE_SHARE_REQUEST, data, true, response ->
        {
            try
            {
                JSONObject jo = new JSONObject(response).getJSONObject("Request");

                String Pick_Latitude = jo.getString("Pick_Latitude");
                String Pick_Longitude = jo.getString("Pick_Longitude");
                String User_Name = jo.getString("User_Name");
                String User_Image = jo.getString("Profile_Image");
                String Login_Type = jo.getString("Login_Type");
                Mobile_No = jo.getString("Mobile_No");
                String Trip_Mode = jo.getString("Trip_Mode");
                String Vehicle_Image = jo.getString("Car_Image");
                String Vehicle_Reg_Number = jo.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = jo.getString("Vehicle_Brand");
                String Brand_Model = jo.getString("Brand_Model");
                String Rate = jo.getString("Rate");
                String Latitude = jo.getString("Latitude");
                String Longitude = jo.getString("Longitude");
                String Time = jo.getString("Time");
                String User_Id = jo.getString("User_Id");

                tvRate.setText(Rate);
                Call_User_Id = User_Id;
                customRating.setScore(Float.parseFloat(Rate));
                tvMobile.setText(Mobile_No);
                tvName.setText(User_Name);
                tvInfo.setText(Brand_Model+"-"+Vehicle_Reg_Number+"-"+Vehicle_Brand);
                String Trip_Type="";
                if(Trip_Mode.equals("1"))
                {
                    Trip_Type = "Taxi";
                }
                if(Trip_Mode.equals("2"))
                {
                    Trip_Type = "Share";
                }
                if(Trip_Mode.equals("3"))
                {
                    Trip_Type = "Taxi + Share";
                }
                tvTripType.setText(Trip_Type);
                if(Login_Type.equals("App"))
                {
                    User_Image = Services.USER_IMAGES+User_Image;
                }
                Glide.with(TripPassengerActivity.this).load(User_Image).thumbnail(Glide.with(TripPassengerActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivUser);
                Glide.with(TripPassengerActivity.this).load(Services.DRIVER_VEHICLE_IMAGES+Vehicle_Image).apply(RequestOptions.circleCropTransform()).into(ivVehicle);

                pickLatLng = new LatLng(Double.valueOf(Pick_Latitude),Double.valueOf(Pick_Longitude));
                driverLatLng = new LatLng(Double.valueOf(Latitude),Double.valueOf(Longitude));

                putPickMarker(Time);
                tvMobile.setOnClickListener(view ->
                {
                    if (new PermissionCheck(TripPassengerActivity.this, "CALL").checkPermission()) {
                        if (Mobile_No.equals("")) {
                            Toast.makeText(TripPassengerActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent_call = new Intent(Intent.ACTION_DIAL);
                            intent_call.setData(Uri.parse("tel:" + Mobile_No));
                            try {
                                startActivity(intent_call);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(TripPassengerActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        });
    }
    /**
     * Called only from putPickMarker, which has just cleared the map, so this re-adds the driver
     * car marker after each clear.
     */
    public void putDriverMarker()
    {
        if (driverLatLng != null)
        {
            if(driverMarker != null)
            {
                driverMarker.remove();
            }
            driverMarker = mMap.addMarker(new MarkerOptions().position(driverLatLng).title("Driver Location").icon((BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))));
            // Zooms in to 15 only when the camera is wider than that, so a user who zoomed in
            // further keeps their zoom.
            if(mMap.getCameraPosition().zoom < 15f)
            {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(driverLatLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }
    /**
     * Stores Time first so the map-ready callback can redraw later. Nothing is drawn until both
     * pickLatLng and mMap exist.
     */
    public void putPickMarker(String Time)
    {
        pickTime = Time;
        if (pickLatLng != null && mMap != null)
        {
            // Clearing removes every marker on the map, so the driver marker is gone too until
            // putDriverMarker runs at the end.
            mMap.clear();
            // Builds the pickup icon from the time marker drawable with the Time text drawn in by
            // MapUtils.
            Bitmap pickBitmap = new MapUtils(this).GetBitmapMarker(R.drawable.ic_time_marker, Time);
            if(pickMarker != null)
            {
                pickMarker.remove();
            }
            pickMarker = mMap.addMarker(new MarkerOptions().position(pickLatLng).title("Pick Location").icon((BitmapDescriptorFactory.fromBitmap(pickBitmap))));
            if(mMap.getCameraPosition().zoom < 15f)
            {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(pickLatLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            putDriverMarker();
        }
    }
    //QB Calling
    private void tryReLoginToChat()
    {
        if (new SharedPrefs(this).hasQbUser())
        {
            QBUser qbUser = new SharedPrefs(this).getQbUser();
            CallService.start(this, qbUser);
        }
    }
    /**
     * Collects the QuickBlox id of each user; an empty collection gives an empty list.
     */
    private ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers)
    {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        if (!selectedUsers.isEmpty()) {
            for (QBUser qbUser : selectedUsers) {
                opponentsIds.add(qbUser.getId());
            }
        }
        return opponentsIds;
    }
    /**
     * Sets up an audio-only session before the call screen opens. The session is registered with
     * WebRtcSessionManager so that CallActivity can pick it up, and sendPush asks the server to
     * notify the callee.
     */
    private void startCall(String Id)
    {
        Log.d("Main", "startCall()");
        // The opponents come from what startLoadUsers just stored through clearDB and saveUser, so
        // the order of those two calls decides who is called.
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(TripPassengerActivity.this).getAllUsers());
        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        QBRTCSession newQbRtcSession = QBRTCClient.getInstance(this).createNewSessionWithOpponents(opponentsIds, conferenceType);
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);
        sendPush(Id);
        CallActivity.start(this, false);
        Log.d("Main", "conferenceType = " + conferenceType);
    }
    /**
     * When chat is not logged in, shows a toast, tries to restart the call service and returns
     * false, so this tap starts no call.
     */
    private boolean isLoggedInChat()
    {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }
    /**
     * Sends the callee's app user id and the caller's id to the push endpoint; the response is
     * only logged.
     */
    private void sendPush(String id)
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("Accesskey", Services.Accesskey);
        data.put("User_Id", id);
        data.put("Login_User_Id",new SharedPrefs(TripPassengerActivity.this).getUserId());
        new AsyncTaskImage(TripPassengerActivity.this, Services.SEND_PUSH, data, true, response ->
        {
            try
            {
                Log.e("res_Push", response + "_");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        });
    }
    /**
     * Looks up the QuickBlox user whose login equals the app user id. The progress dialog blocks
     * input until onSuccess or onError dismisses it.
     */
    private void startLoadUsers(String call_id)
    {
        if (progressDialog != null)
        {
            progressDialog.show();
        }
        QBUsers.getUserByLogin(call_id).performAsync(new QBEntityCallback<QBUser>()
        {
            @Override
            public void onSuccess(QBUser qbUser, Bundle params)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                // The stored user list is cleared and replaced by this lookup before startCall
                // reads it back.
                new SharedPrefs(TripPassengerActivity.this).clearDB();
                new SharedPrefs(TripPassengerActivity.this).saveUser(qbUser);
                if (qbUser != null)
                {
                    // The permission check with "ALL" runs after a found user whether or not the
                    // call started.
                    if (isLoggedInChat())
                    {
                        startCall(call_id);
                    }
                    new PermissionCheck(TripPassengerActivity.this, "ALL");
                }
                else
                {
                    Toast.makeText(TripPassengerActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(QBResponseException errors)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                Toast.makeText(TripPassengerActivity.this, errors.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
