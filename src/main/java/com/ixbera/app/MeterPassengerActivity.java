/*
 * Shows a passenger a running metered trip: driver details, fare breakdown, and map markers for
 * the driver, pickup and drop points. The intent's Share_Meter_Id chooses the mode. "0" means a
 * single ride fetched by Ride_Id through getRide; any other value means a shared meter fetched
 * through getShareRide. callMethod runs the chosen fetch at once and then every 20 seconds through
 * a Handler. A broadcast receiver hands off to MeterEndActivity when the matching stop message
 * arrives. Markers appear only once the asynchronously loaded map is ready, and onDestroy removes
 * the receiver, the pending refresh and the location client.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.Helpers.CustomRatingBar;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class MeterPassengerActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Set only in the getMapAsync callback. Until then both addMarker methods return without
     * drawing, so early responses update the text but not the map.
     */
    GoogleMap mMap;
    /**
     * Built only when fine location is granted on API 23 and up, or unconditionally below that, so
     * it can stay null; enableLoc and onDestroy check for this.
     */
    GoogleApiClient mGoogleApiClient;
    SupportMapFragment mapFragment;

    TextView tvDistance, tvWaitTime, tvName, tvInfo, tvPromotion, tvDistancePrice, tvWaitPrice,
            tvTotalAmount, tvTripInfo, tvEmergency, tvRate, tvMobile;
    ImageView ivUser;
    LinearLayout layoutWait1, layoutWait2;
    CustomRatingBar customRating;
    ImageView ivCall;

    /**
     * Request code handed to the location-settings resolution flow to tag its result.
     */
    private final int REQUEST_LOCATION = 10001;

    final Handler handler = new Handler();
    Runnable runnable;
    /**
     * Milliseconds passed to Handler.postDelayed: 20000 ms gives one refresh every 20 seconds.
     */
    int GET_GPS_GAP_SECONDS = 20000;

    /**
     * pickLatLng and dropLatLng hold the last parsed pickup and drop points; a failed parse keeps
     * the previous value. pastCurrLatLng holds the last drawn driver position.
     */
    LatLng pickLatLng, dropLatLng, pastCurrLatLng;
    /**
     * Only the driver marker is kept so it can be removed and replaced; pickup and drop markers
     * are added without a handle.
     */
    Marker driverMarker;

    String Ride_Id;
    /**
     * Both come from the launching intent. Share_Meter_Id is compared with "0" to choose between
     * the single-ride and shared-meter requests and stop types.
     */
    String Share_Meter_Id;

    /**
     * In single-ride mode only a "Meter_Stop" type ends the screen, passing Id on as Ride_Id. In
     * shared mode only "Share_Meter_Stop" does, passing Ride_Id "0" and Id as Share_Meter_Id. Both
     * open MeterEndActivity with Road_Hire "No" and finish; other types are ignored.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String msg = bundle.getString("Id");
            String msgType = bundle.getString("Type");

            if (Share_Meter_Id.equals("0")) {
                if (msgType.equals("Meter_Stop")) {

                    Intent intentMeterReq = new Intent(context, MeterEndActivity.class);
                    intentMeterReq.putExtra("Ride_Id", msg);
                    intentMeterReq.putExtra("Road_Hire", "No");
                    startActivity(intentMeterReq);
                    finish();

                }
            } else {
                if (msgType.equals("Share_Meter_Stop")) {
                    Intent intentMeterReq = new Intent(context, MeterEndActivity.class);
                    intentMeterReq.putExtra("Ride_Id", "0");
                    intentMeterReq.putExtra("Share_Meter_Id", msg);
                    intentMeterReq.putExtra("Road_Hire", "No");
                    startActivity(intentMeterReq);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meter_passenger);
        IntentFilter intentFilter = new IntentFilter("messageBrodCast");
        // Registered here and removed only in onDestroy, so stop messages are acted on even while
        // the screen is paused.
        registerReceiver(fcmReceiver, intentFilter);

        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Share_Meter_Id = getIntent().getStringExtra("Share_Meter_Id");

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        tvDistance = findViewById(R.id.tvDistance);
        tvWaitTime = findViewById(R.id.tvWaitTime);
        ivUser = findViewById(R.id.ivUser);
        tvName = findViewById(R.id.tvName);
        tvInfo = findViewById(R.id.tvInfo);
        ivCall = findViewById(R.id.ivCall);
        tvPromotion = findViewById(R.id.tvPromotion);
        tvDistancePrice = findViewById(R.id.tvDistancePrice);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvTripInfo = findViewById(R.id.tvTripInfo);
        tvEmergency = findViewById(R.id.tvEmergency);
        tvRate = findViewById(R.id.tvRate);
        customRating = findViewById(R.id.customRating);
        tvMobile = findViewById(R.id.tvMobile);
        layoutWait1 = findViewById(R.id.layoutWait1);
        layoutWait2 = findViewById(R.id.layoutWait2);

        // The lambda parameter shadows the field, so the field is assigned through
        // MeterPassengerActivity.this. The location client is created only once the map is ready
        // and the permission check passes.
        mapFragment.getMapAsync(mMap -> {
            MeterPassengerActivity.this.mMap = mMap;
            MeterPassengerActivity.this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            MeterPassengerActivity.this.mMap.setMaxZoomPreference(100.0f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(MeterPassengerActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            } else {
                buildGoogleApiClient();
            }

        });

        // The emergency text sends an SOS request for the current user.
        tvEmergency.setOnClickListener(view -> addHelp());

        // Code and Open_Type start empty and are filled by the first successful getRide or
        // getShareRide response, so sharing is refused until one arrives.
        tvTripInfo.setOnClickListener(view -> {
            if (Code.equals("") || Open_Type.equals("")) {
                Toast.makeText(this, "Please wait until page load", Toast.LENGTH_LONG).show();
                return;
            }
            // Services.SHARE is a format string taking the code, then the open type. Open_Type is
            // "Ride" for a single ride and "Share_Meter" for a shared meter.
            String appLink = String.format(Services.SHARE, Code, Open_Type);

            // The try covers building and starting the share chooser; if that throws, a toast
            // appears instead of the exception escaping.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT, appLink);
                startActivity(Intent.createChooser(i, "Share Via"));
            } catch (Exception e) {
                Toast.makeText(this, "sharing app not available", Toast.LENGTH_LONG).show();
            }
        });

        callMethod();

    }

    /**
     * Places text on the system clipboard as a plain clip labelled "trip info" and confirms with a
     * toast.
     */
    private void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("trip info", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(MeterPassengerActivity.this, "copy to clipboard successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts an "SOS Passenger" help comment for the stored user id. The server's Message field is
     * shown as a toast; a reply without it only prints the exception.
     */
    private void addHelp() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Comment", "SOS Passenger");
        map.put("User_Id", new SharedPrefs(this).getUserId());
        // log the request without the access key
        HashMap<String, String> logMap = new HashMap<>(map);
        // Only the copy loses the key; the original map, key included, is the one sent.
        logMap.remove("Accesskey");
        Log.e("post", logMap.toString());

        new AsyncTaskImage(this, Services.ADD_HELP_COMMENTS, map, true, response -> {
            try {
                Log.e("add_help", response);
                JSONObject object = new JSONObject(response);
                String Message = object.getString("Message");
                Toast.makeText(this, Message, Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Overwritten on each refresh by the response of the current mode, then used by the share
     * action.
     */
    String Code = "", Open_Type = "";

    /**
     * The first scheduled run waits 20 s, so the direct call at the end fills the screen at once.
     * The timer does not wait for responses, so a slow request can still be pending when the next
     * one starts.
     */
    void callMethod() {
        runnable = new Runnable() {
            public void run() {
                if (Share_Meter_Id.equals("0")) {
                    getRide();
                } else {
                    getShareRide();
                }
                // Reposting at the end of run keeps the cycle going; removeCallbacks in onDestroy
                // is the only place that stops it.
                handler.postDelayed(this, GET_GPS_GAP_SECONDS);
            }
        };
        // Schedule the periodic refresh
        handler.postDelayed(runnable, GET_GPS_GAP_SECONDS);

        if (Share_Meter_Id.equals("0")) {
            getRide();
        } else {
            getShareRide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down everything started in onCreate and buildGoogleApiClient: the receiver, the
        // next scheduled refresh and the location client if it was built.
        unregisterReceiver(fcmReceiver);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Back goes to MainActivity in a fresh task with the stack cleared, instead of returning to
     * the previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MeterPassengerActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Builds a location-services client, starts connecting, and checks GPS at once without waiting
     * for the connection.
     */
    private synchronized void buildGoogleApiClient() {
        // Create an instance of GoogleAPIClient.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    public void gps() {
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // If the provider lookup throws, gps_enabled stays false and the settings prompt is tried
        // anyway.
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!gps_enabled) {
            enableLoc();
        }
    }

    /**
     * Asks the settings API whether a high-accuracy request with a 30 s interval and 5 s fastest
     * interval can be met. setAlwaysShow(true) marks location as required for the dialog that may
     * follow.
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
                // Only status code 6 starts the status's resolution with REQUEST_LOCATION. Any
                // other outcome, or a SendIntentException, leaves settings as they are without
                // telling the user.
                if (status.getStatusCode() == 6) {
                    try {
                        status.startResolutionForResult(MeterPassengerActivity.this, REQUEST_LOCATION);
                    } catch (IntentSender.SendIntentException e) {

                    }
                }
            });

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(100);
        locationRequest.setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Fetches the single ride by Ride_Id and fills every view, making the waiting rows visible.
     * getString throws on any missing key, which aborts the rest of the update and leaves earlier
     * values on screen. Code and Open_Type are set before Rate is read, so they can change even
     * when a later step fails.
     */
    public void getRide() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Ride_Id", Ride_Id);

        new AsyncTaskImage(this, Services.GET_SINGLE_RIDE, map, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                JSONObject Ride = object.getJSONObject("Ride");

                String User_Name = Ride.getString("User_Name");
                String Profile_Image = Ride.getString("Profile_Image");
                String Mobile_No = Ride.getString("Mobile_No");
                String Vehicle_Reg_Number = Ride.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = Ride.getString("Vehicle_Brand");
                String Brand_Model = Ride.getString("Brand_Model");
                String Waiting_Time = Ride.getString("Waiting_Time");
                String Waiting_Price = Ride.getString("Waiting_Price");
                String Distance_Price = Ride.getString("Distance_Price");
                String Distance = Ride.getString("Distance");
                String Price = Ride.getString("Price");
                String Drop_Latitude = Ride.getString("Drop_Latitude");
                String Drop_Longitude = Ride.getString("Drop_Longitude");
                String Pick_Latitude = Ride.getString("Pick_Latitude");
                String Pick_Longitude = Ride.getString("Pick_Longitude");
                String Last_Latitude = Ride.getString("Last_Latitude");
                String Last_Longitude = Ride.getString("Last_Longitude");

                String Login_Type = Ride.getString("Login_Type");
                String Discount_Amount_Value = Ride.getString("Discount_Amount_Value");
                String Ride_Code = Ride.getString("Ride_Code");
                Open_Type = "Ride";
                Code = Ride_Code;

                // An empty Discount_Amount_Value shows "N/A"; otherwise the value is prefixed with
                // Services.CURRENCY and a space.
                tvPromotion.setText(Discount_Amount_Value.equals("") ? "N/A" : (Services.CURRENCY + " " + Discount_Amount_Value));

                // Rate is read from the top level, not from Ride. A value that Float.parseFloat
                // rejects throws here and skips every view update after the promotion.
                String Rate = object.getString("Rate");
                tvRate.setText(Rate);
                customRating.setScore(Float.parseFloat(Rate));

                layoutWait1.setVisibility(View.VISIBLE);
                layoutWait2.setVisibility(View.VISIBLE);
                tvMobile.setText(Mobile_No);
                tvName.setText(User_Name);
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                tvDistance.setText(Distance + " km");
                tvDistancePrice.setText(Services.CURRENCY + " " + Distance_Price);

                tvWaitTime.setText(Waiting_Time);
                tvWaitPrice.setText(Services.CURRENCY + " " + Waiting_Price);

                tvTotalAmount.setText(Services.CURRENCY + " " + Price);

                String CompleteImage;
                // For users whose Login_Type is "App", the image value is joined to USER_IMAGES;
                // for other types it is loaded as given.
                if (Login_Type.equals("App")) {
                    CompleteImage = Services.USER_IMAGES + Profile_Image;
                } else {
                    CompleteImage = Profile_Image;
                }
                // The bundled user icon is loaded as the thumbnail request, and the circle crop
                // shapes the image shown in ivUser.
                Glide.with(MeterPassengerActivity.this).load(CompleteImage)
                        .thumbnail(Glide.with(MeterPassengerActivity.this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);

                // Each coordinate pair has its own try, so a bad pickup value does not stop the
                // drop or driver markers.
                try {
                    pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    dropLatLng = new LatLng(Double.valueOf(Drop_Latitude), Double.valueOf(Drop_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The driver's last reported position replaces the previous car marker; an
                    // unparsable value leaves the old car where it was.
                    LatLng driverLatLng = new LatLng((Double.parseDouble((Last_Latitude))), Double.parseDouble((Last_Longitude)));
                    addMarker(driverLatLng);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Pickup and drop markers are added on every refresh. addMarker skips a null
                // point, for example when the first parse failed, and returns while the map is not
                // ready.
                addMarker(pickLatLng, true);
                addMarker(dropLatLng, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Follows getRide's flow for a shared meter, with these differences: no waiting fields are
     * read, the waiting rows are hidden, the promotion reads "N/A", and the share code comes from
     * Passenger_Ride_Code.
     */
    public void getShareRide() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Share_Meter_Id", Share_Meter_Id);

        new AsyncTaskImage(this, Services.GET_SINGLE_SHARE_RIDE, map, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                JSONObject Ride = object.getJSONObject("Ride");

                String User_Name = Ride.getString("User_Name");
                String Profile_Image = Ride.getString("Profile_Image");
                String Mobile_No = Ride.getString("Mobile_No");
                String Vehicle_Reg_Number = Ride.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = Ride.getString("Vehicle_Brand");
                String Brand_Model = Ride.getString("Brand_Model");
                String Distance_Price = Ride.getString("Distance_Price");
                String Distance = Ride.getString("Distance");
                String Price = Ride.getString("Price");
                String Drop_Latitude = Ride.getString("Drop_Latitude");
                String Drop_Longitude = Ride.getString("Drop_Longitude");
                String Pick_Latitude = Ride.getString("Pick_Latitude");
                String Pick_Longitude = Ride.getString("Pick_Longitude");
                String Last_Latitude = Ride.getString("Last_Latitude");
                String Last_Longitude = Ride.getString("Last_Longitude");

                String Login_Type = Ride.getString("Login_Type");
                String Ride_Code = Ride.getString("Passenger_Ride_Code");
                Open_Type = "Share_Meter";
                Code = Ride_Code;

                tvPromotion.setText("N/A");

                String Rate = object.getString("Rate");
                tvRate.setText(Rate);
                customRating.setScore(Float.parseFloat(Rate));

                tvMobile.setText(Mobile_No);
                tvName.setText(User_Name);
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                tvDistance.setText(Distance + " km");
                tvDistancePrice.setText(Services.CURRENCY + " " + Distance_Price);

                // Hiding these reverses getRide's VISIBLE, so the rows match the mode that
                // answered last.
                layoutWait1.setVisibility(View.GONE);
                layoutWait2.setVisibility(View.GONE);

                tvTotalAmount.setText(Services.CURRENCY + " " + Price);

                String CompleteImage;
                if (Login_Type.equals("App")) {
                    CompleteImage = Services.USER_IMAGES + Profile_Image;
                } else {
                    CompleteImage = Profile_Image;
                }
                Glide.with(MeterPassengerActivity.this).load(CompleteImage)
                        .thumbnail(Glide.with(MeterPassengerActivity.this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);

                try {
                    pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    dropLatLng = new LatLng(Double.valueOf(Drop_Latitude), Double.valueOf(Drop_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    LatLng driverLatLng = new LatLng((Double.parseDouble((Last_Latitude))), Double.parseDouble((Last_Longitude)));
                    addMarker(driverLatLng);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                addMarker(pickLatLng, true);
                addMarker(dropLatLng, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Keeps a single car marker: the old one is removed before the new one is added, and
     * pastCurrLatLng records the position. Nothing happens before the map is ready.
     */
    private void addMarker(LatLng driverLatLng) {
        if (mMap == null) {
            return;
        }
        if (driverMarker != null) {
            driverMarker.remove();
        }
        driverMarker = mMap.addMarker(new MarkerOptions()
                .position(driverLatLng)
                .draggable(false)
                .title("Driver Location")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker_black)));
        pastCurrLatLng = driverLatLng;
    }

    /**
     * Draws a pickup or drop marker and records the point in pickLatLng or dropLatLng. Each call
     * adds a new marker without removing an earlier one.
     */
    public void addMarker(LatLng latLng, boolean isPick) {
        if (latLng != null && mMap != null) {
            if (isPick) {
                pickLatLng = latLng;
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
            } else {
                dropLatLng = latLng;
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
            }
            // Example: at zoom 10 the camera animates to this point at zoom 15. At zoom 16 it
            // stays put, so a user who zoomed in is not pulled back out.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }
}
