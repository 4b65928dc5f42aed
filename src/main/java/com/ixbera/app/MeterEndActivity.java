/*
 * Shows the fare summary at the end of a metered trip and runs the payment handshake between
 * passenger and driver. A single ride is used when Ride_Id is not "0"; otherwise the trip is a
 * shared meter identified by Share_Meter_Id. onCreate reads the intent extras and picks which
 * panels show from the stored user type and the Road_Hire flag. It then loads the trip with
 * getRide or getShareRide. Their callbacks fill the amounts, wire the accept buttons and always
 * finish with getFinance, which decides whether the wallet option is offered. Passenger choices go
 * out through callPaymentNoti, with card first passing through PaymentActivity; drivers wait for
 * broadcasts that reveal an accept button. Each completion path ends in getNearBy, which posts ad
 * alerts for the position in latLng and then navigates onward.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for text built by concatenation, such as the currency prefix joined
 * to amounts from the server.
 */
@SuppressLint("SetTextI18n")
public class MeterEndActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * tvCash, tvCard, tvCorporate and tvWallet act as a single-choice payment selector: the chosen
     * one gets a colorPrimaryDark background with white text, and the rest get a white background
     * with black text.
     */
    TextView tvTotalAmount, tvDistance, tvDistancePrice, tvWaitTime, tvWaitPrice, tvOutAmount, tvPaymentType, tvSave, tvCash, tvCard,
            tvCorporate, tvWallet;
    /**
     * layoutWait holds the loader a driver sees until a payment broadcast arrives; layoutWaitData
     * holds the waiting-time rows, which only single rides fill.
     */
    LinearLayout layoutEnd, layoutEnd1, layoutEnd2, layoutWait, layoutWaitData;
    Button btnComplete, btnAccept, btnAcceptCash;
    FrameLayout layoutNext;
    ImageView ivLoader;
    /**
     * All three come from intent extras in onCreate and must be present, because equals is called
     * on each of them. Ride_Id "0" marks a shared-meter trip, and Share_Meter_Id is "0" for a
     * single ride.
     */
    String Ride_Id, Share_Meter_Id, Road_Hire;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until the first location update, so btnComplete refuses to continue and getNearBy
     * leaves the coordinates out.
     */
    LatLng latLng;
    /**
     * Static, so the count is shared by every instance of this screen; it is incremented once per
     * notification and only logged.
     */
    public static int nId;

    /**
     * Registered in onCreate and unregistered in onDestroy. It acts only for drivers on trips
     * whose Road_Hire is "No". A single ride reacts to the Pay_* types and a shared meter to the
     * Share_Pay_* types; any other type is ignored. A matching type reveals btnAccept with a label
     * and hides the loader. The btnAccept click listener later reads that label back to choose the
     * payment type, so the labels here and the cases there must stay in step.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Assumes the broadcast carries extras; a missing Type would make the switch below
            // throw on null.
            String Type = intent.getExtras().getString("Type");

            if (new SharedPrefs(context).getUserType().equals("Driver")) {

                if (Road_Hire.equals("No")) {

                    // A Share_Meter_Id of "0" means a single ride, set that way in onCreate.
                    if (Share_Meter_Id.equals("0")) {

                        switch (Type) {
                            case "Pay_Corporate":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_corpo);
                                layoutWait.setVisibility(View.GONE);
                                break;
                            case "Pay_Wallet":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_wallet);
                                layoutWait.setVisibility(View.GONE);
                                break;
                            case "Pay_Card":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_card);
                                layoutWait.setVisibility(View.GONE);
                                break;
                            case "Pay_Cash":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_cash);
                                layoutWait.setVisibility(View.GONE);
                                break;
                        }

                    } else {

                        switch (Type) {
                            case "Share_Pay_Corporate":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_corpo);
                                layoutWait.setVisibility(View.GONE);
                                break;
                            case "Share_Pay_Wallet":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_wallet);
                                layoutWait.setVisibility(View.GONE);
                                break;
                            case "Share_Pay_Card":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_card);
                                layoutWait.setVisibility(View.GONE);
                                break;
                            case "Share_Pay_Cash":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_cash);
                                layoutWait.setVisibility(View.GONE);
                                break;
                        }

                    }

                }

            }

        }
    };
    /**
     * Code and Pay_Amt are filled from the trip response and forwarded to PaymentActivity.
     * getFinance also compares Pay_Amt against the balance, and it stays 0.0 until a response has
     * been parsed.
     */
    String Code = "";
    Double Pay_Amt = 0.0;
    /**
     * Request code that onActivityResult matches to recognise the return from PaymentActivity.
     */
    private static final int PAYHERE_REQUEST = 11010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_end);
        // Registered before the views are wired, which is why onDestroy must unregister it.
        registerReceiver(fcmReceiver, new IntentFilter("messageBrodCast"));

        // Drivers keep the screen on while they wait for the passenger to pay.
        if (new SharedPrefs(MeterEndActivity.this).getUserType().equals("Driver")) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        // The extra is required. When it is "0" the shared-meter id is read; otherwise
        // Share_Meter_Id is forced to "0", so both the receiver and the requests can tell a single
        // ride from its value.
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        if (Ride_Id.equals("0")) {
            Share_Meter_Id = getIntent().getStringExtra("Share_Meter_Id");
        } else {
            Share_Meter_Id = "0";
        }
        // Must be present, because both the panel choice below and the receiver call equals on it.
        Road_Hire = getIntent().getStringExtra("Road_Hire");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvDistance = findViewById(R.id.tvDistance);
        tvDistancePrice = findViewById(R.id.tvDistancePrice);
        tvWaitTime = findViewById(R.id.tvWaitTime);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvOutAmount = findViewById(R.id.tvOutAmount);
        tvPaymentType = findViewById(R.id.tvPaymentType);
        btnAccept = findViewById(R.id.btnAccept);
        btnAcceptCash = findViewById(R.id.btnAcceptCash);
        layoutEnd = findViewById(R.id.layoutEnd);
        tvSave = findViewById(R.id.tvSave);
        layoutNext = findViewById(R.id.layoutNext);
        layoutEnd1 = findViewById(R.id.layoutEnd1);
        layoutEnd2 = findViewById(R.id.layoutEnd2);
        tvCash = findViewById(R.id.tvCash);
        tvCard = findViewById(R.id.tvCard);
        layoutWait = findViewById(R.id.layoutWait);
        ivLoader = findViewById(R.id.ivLoader);
        btnComplete = findViewById(R.id.btnComplete);
        layoutWaitData = findViewById(R.id.layoutWaitData);
        tvCorporate = findViewById(R.id.tvCorporate);
        tvWallet = findViewById(R.id.tvWallet);

        // There are three layouts. A driver on a non-road-hire trip sees only layoutEnd2 with the
        // waiting loader, and the accept button stays hidden until a broadcast arrives. A
        // road-hire driver sees only btnComplete. A passenger sees all three end panels, with no
        // accept button or loader.
        if (new SharedPrefs(MeterEndActivity.this).getUserType().equals("Driver")) {

            if (Road_Hire.equals("No")) {

                layoutEnd.setVisibility(View.GONE);
                layoutEnd1.setVisibility(View.GONE);
                layoutEnd2.setVisibility(View.VISIBLE);
                btnAccept.setVisibility(View.GONE);
                layoutWait.setVisibility(View.VISIBLE);
                btnComplete.setVisibility(View.GONE);

                // Glide plays the loader drawable into ivLoader, so an animated image can run
                // while the driver waits.
                Glide.with(MeterEndActivity.this).load(R.drawable.loader1).into(ivLoader);

            } else {

                layoutEnd.setVisibility(View.GONE);
                layoutEnd1.setVisibility(View.GONE);
                layoutEnd2.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                layoutWait.setVisibility(View.GONE);
                btnComplete.setVisibility(View.VISIBLE);

            }

        } else {

            btnAccept.setVisibility(View.GONE);
            layoutWait.setVisibility(View.GONE);
            layoutEnd.setVisibility(View.VISIBLE);
            layoutEnd1.setVisibility(View.VISIBLE);
            layoutEnd2.setVisibility(View.VISIBLE);
            btnComplete.setVisibility(View.GONE);

        }

        // Asks the server to email the trip summary.
        tvSave.setOnClickListener(v -> sendRideMail());

        // Highlights cash and notifies the server straight away, with an empty payment number.
        tvCash.setOnClickListener(v -> {

            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
            tvCard.setTextColor(getResources().getColor(R.color.black));

            tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvCash.setTextColor(getResources().getColor(R.color.white));

            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
            tvCorporate.setTextColor(getResources().getColor(R.color.black));

            tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
            tvWallet.setTextColor(getResources().getColor(R.color.black));

            callPaymentNoti("Cash", "");

        });

        tvCorporate.setOnClickListener(v -> {

            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
            tvCard.setTextColor(getResources().getColor(R.color.black));

            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
            tvCash.setTextColor(getResources().getColor(R.color.black));

            tvCorporate.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvCorporate.setTextColor(getResources().getColor(R.color.white));

            tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
            tvWallet.setTextColor(getResources().getColor(R.color.black));

            callPaymentNoti("Corporate", "");

        });

        // Card does not notify the server yet; it opens PaymentActivity, and the notification goes
        // out only after a successful result in onActivityResult.
        tvCard.setOnClickListener(v -> {

            tvCard.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvCard.setTextColor(getResources().getColor(R.color.white));

            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
            tvCash.setTextColor(getResources().getColor(R.color.black));

            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
            tvCorporate.setTextColor(getResources().getColor(R.color.black));

            tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
            tvWallet.setTextColor(getResources().getColor(R.color.black));

            makePay();

        });

        tvWallet.setOnClickListener(v -> {

            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
            tvCard.setTextColor(getResources().getColor(R.color.black));

            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
            tvCash.setTextColor(getResources().getColor(R.color.black));

            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
            tvCorporate.setTextColor(getResources().getColor(R.color.black));

            tvWallet.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvWallet.setTextColor(getResources().getColor(R.color.white));

            callPaymentNoti("Wallet", "");

        });

        // Used by road-hire drivers. A location is required first; getNearBy with isRide true
        // posts the alert request and then returns to DriverMainActivity.
        btnComplete.setOnClickListener(v -> {

            if (latLng == null) {

                Toast.makeText(MeterEndActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();

            } else {

                getNearBy("0", true, false);

            }

        });

        // Single rides load waiting time and discount and show those rows; shared meters have no
        // waiting data, so the rows are hidden.
        if (!Ride_Id.equals("0")) {

            getRide();

            layoutWaitData.setVisibility(View.VISIBLE);

        } else {

            getShareRide();

            layoutWaitData.setVisibility(View.GONE);

        }

        // On Android M and later the client is built only if fine location is already granted,
        // since nothing here requests it. Without that permission latLng stays null and
        // btnComplete keeps showing its toast. Before M, location permissions are granted at
        // install time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MeterEndActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }

    }

    /**
     * Connects with this activity as the callback, so onConnected starts the updates once the
     * connection is up.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {

        LocationRequest locationRequest = new LocationRequest();
        // Asks for updates every 100 ms at balanced power accuracy.
        locationRequest.setInterval(100).setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Checked again because requestLocationUpdates needs the permission at the moment it is
        // called.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, MeterEndActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Each update overwrites latLng. The provider label is set to GPS when GPS is enabled and to
     * network otherwise; if the check throws, isGPSEnabled stays false and the network label is
     * used. The label does not change the coordinates that get stored.
     */
    @Override
    public void onLocationChanged(Location location) {

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean isGPSEnabled = false;

        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isGPSEnabled) {
            location.setProvider(LocationManager.GPS_PROVIDER);
        } else {
            location.setProvider(LocationManager.NETWORK_PROVIDER);
        }

        latLng = new LatLng(location.getLatitude(), location.getLongitude());

    }

    /**
     * Releases location through the Services helper and unregisters the receiver registered in
     * onCreate; unregistering a receiver that is not registered throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Services.releaseLocation(mGoogleApiClient, MeterEndActivity.this);

        unregisterReceiver(fcmReceiver);

    }

    /**
     * Sends both ids, with the unused one being "0", plus the chosen type; PaymentNo is empty for
     * every type except card. Whatever the response is, or if logging it fails, the finally block
     * calls getNearBy("0", false, false). For a passenger that only posts the ad request; for a
     * driver it opens RateActivity with User_Id "0".
     */
    public void callPaymentNoti(String Payment_Type, String PaymentNo) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Payment_Type", Payment_Type);
        map.put("Ride_Id", Ride_Id);
        map.put("Share_Meter_Id", Share_Meter_Id);
        map.put("PaymentNo", PaymentNo);

        // Log the request without the access key
        HashMap<String, String> logMap = new HashMap<>(map);
        logMap.remove("Accesskey");
        Log.e("post_Req", logMap.toString());

        // Posts the map to the SEND_PAY_NOTIFICATION endpoint and hands the raw response string to
        // the callback.
        new AsyncTaskImage(MeterEndActivity.this, Services.SEND_PAY_NOTIFICATION, map, true, response -> {

            try {

                Log.e("res_Req", response + "_");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                getNearBy("0", false, false);

            }

        });

    }

    /**
     * Chooses the id and type to send. For example, Ride_Id "57" sends "57" with Type "Taxi";
     * Ride_Id "0" with Share_Meter_Id "12" sends "12" with Type "Share".
     */
    private void makePay() {

        String Ride_Id1;
        String Type;

        if (!Ride_Id.equals("0")) {
            Ride_Id1 = Ride_Id;
            Type = "Taxi";
        } else {
            Ride_Id1 = Share_Meter_Id;
            Type = "Share";
        }

        Intent intent = new Intent(MeterEndActivity.this, PaymentActivity.class);
        intent.putExtra("Code", Code);
        intent.putExtra("Pay_Amount", Pay_Amt);
        intent.putExtra("Ride_Id", Ride_Id1);
        intent.putExtra("Type", Type);
        // LatLng is Parcelable, so it travels as an extra; it may still be null if no location has
        // arrived yet.
        intent.putExtra("latLng", latLng);
        intent.putExtra("Pay_Type", "Meter");
        startActivityForResult(intent, PAYHERE_REQUEST);

    }

    /**
     * Only RESULT_OK together with Success true sends the card notification with the returned
     * PaymentNo. Otherwise the card stays highlighted but nothing reaches the server. When the
     * result is OK, data is expected to be non-null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PAYHERE_REQUEST) {
            if (resultCode == RESULT_OK) {
                boolean Success = data.getBooleanExtra("Success", false);
                if (Success) {

                    String PaymentNo = data.getStringExtra("PaymentNo");

                    Log.e("PaymentNo", PaymentNo);

                    callPaymentNoti("Card", PaymentNo);

                }
            }
        }

    }

    /**
     * Used by a driver on a single ride. A Status of "1" leads to getNearBy with the passenger id,
     * which then opens RateActivity for that passenger. Any other status, or a parse error,
     * changes nothing, and the button stays as it was.
     */
    public void acceptPayment(String userId, String type) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Ride_Id", Ride_Id);
        map.put("Payment_Type", type);

        HashMap<String, String> logMap = new HashMap<>(map);
        logMap.remove("Accesskey");
        Log.e("post_Req", logMap.toString());

        new AsyncTaskImage(MeterEndActivity.this, Services.ACCEPT_PAYMENT, map, true, response -> {

            try {

                Log.e("res_accept", response + "_");

                JSONObject jsonObject = new JSONObject(response);

                String Status = jsonObject.getString("Status");

                if (Status.equals("1")) {

                    getNearBy(userId, false, false);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Shared-meter version. On Status "1" it passes the Share_Ride_Id from the response to
     * getNearBy with isShare true, which then opens MeterShareActivity.
     */
    public void acceptPayment(String type) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Share_Meter_Id", Share_Meter_Id);
        map.put("Payment_Type", type);

        HashMap<String, String> logMap = new HashMap<>(map);
        logMap.remove("Accesskey");
        Log.e("post_Req", logMap.toString());

        new AsyncTaskImage(MeterEndActivity.this, Services.ACCEPT_PAYMENT_SHARE, map, true, response -> {

            try {

                Log.e("res_accept", response + "_");

                JSONObject jsonObject = new JSONObject(response);

                String Status = jsonObject.getString("Status");

                if (Status.equals("1")) {

                    getNearBy(jsonObject.getString("Share_Ride_Id"), false, true);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Fetches the shared-meter trip and fills the screen from its Ride object. A missing field
     * throws JSONException, which is caught, so everything after the failing line is skipped,
     * including the button listeners; getFinance still runs from the finally block.
     */
    public void getShareRide() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Share_Meter_Id", Share_Meter_Id);

        new AsyncTaskImage(MeterEndActivity.this, Services.GET_SINGLE_SHARE_RIDE, map, true, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                jsonObject = jsonObject.getJSONObject("Ride");

                String Distance_Price = jsonObject.getString("Distance_Price");
                String Distance = jsonObject.getString("Distance");
                String Passenger_Ride_Code = jsonObject.getString("Passenger_Ride_Code");
                String Grand_Total = jsonObject.getString("Grand_Total");
                String Passenger_Outstanding = jsonObject.getString("Passenger_Outstanding");
                String Payment_Type = jsonObject.getString("Payment_Type");
                String Passenger_Corporate = jsonObject.getString("Passenger_Corporate");
                String Driver_Id = jsonObject.getString("Driver_Id");

                Code = Passenger_Ride_Code;
                // An empty Grand_Total counts as 0.0, and for example "350.00" becomes 350.0. A
                // non-numeric total throws and skips the rest of this setup.
                Pay_Amt = Double.parseDouble(Grand_Total.equals("") ? "0.0" : Grand_Total);

                tvTotalAmount.setText(Services.CURRENCY + " " + Grand_Total);
                tvDistance.setText(Distance);
                tvDistancePrice.setText(Services.CURRENCY + " " + Distance_Price);
                tvOutAmount.setText(Services.CURRENCY + " " + Passenger_Outstanding);
                // Shared meters have no discount, so a dash is shown in its place.
                tvPaymentType.setText("-");

                // The corporate option is offered only when Passenger_Corporate is "1".
                tvCorporate.setVisibility(Passenger_Corporate.equals("1") ? View.VISIBLE : View.GONE);

                // Highlights the payment type already stored on the trip; any other value,
                // including "Cash" or an empty string, falls to the default and highlights cash.
                // Nothing is sent to the server here.
                switch (Payment_Type) {

                    case "Card":

                        tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCash.setTextColor(getResources().getColor(R.color.black));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvCard.setTextColor(getResources().getColor(R.color.white));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCorporate.setTextColor(getResources().getColor(R.color.black));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
                        tvWallet.setTextColor(getResources().getColor(R.color.black));

                        break;

                    case "Corporate":

                        tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCash.setTextColor(getResources().getColor(R.color.black));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCard.setTextColor(getResources().getColor(R.color.black));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvCorporate.setTextColor(getResources().getColor(R.color.white));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
                        tvWallet.setTextColor(getResources().getColor(R.color.black));

                        break;

                    case "Wallet":

                        tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCash.setTextColor(getResources().getColor(R.color.black));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCard.setTextColor(getResources().getColor(R.color.black));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCorporate.setTextColor(getResources().getColor(R.color.black));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvWallet.setTextColor(getResources().getColor(R.color.white));

                        break;

                    default:

                        tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvCash.setTextColor(getResources().getColor(R.color.white));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCard.setTextColor(getResources().getColor(R.color.black));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCorporate.setTextColor(getResources().getColor(R.color.black));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
                        tvWallet.setTextColor(getResources().getColor(R.color.black));

                        break;

                }

                // Opens RateActivity with the driver's id, taken from this response.
                layoutNext.setOnClickListener(v -> {

                    Intent intent = new Intent(MeterEndActivity.this, RateActivity.class);
                    intent.putExtra("User_Id", Driver_Id);
                    startActivity(intent);

                });

                // Matches the label the receiver set against its English and localized texts; a
                // label that matches no case does nothing.
                btnAccept.setOnClickListener(v -> {

                    switch (btnAccept.getText().toString()) {
                        case "Accept Payment Via Cash":
                        case "මුදල් හරහා මුදල් භාර ගන්න":
                            acceptPayment("Cash");
                            break;
                        case "Accept Payment Via Card":
                        case "කාඩ්පත හරහා ගෙවීම් පිළිගන්න":
                            acceptPayment("Card");
                            break;
                        case "Accept Payment Via Corporate":
                        case "සංස්ථාපිතයෙන් ගෙවීම් පිළිගන්න":
                            acceptPayment("Corporate");
                            break;
                        case "Accept Payment Via Wallet":
                            acceptPayment("Wallet");
                            break;
                    }

                });

                // Accepts cash directly, without waiting for a broadcast.
                btnAcceptCash.setOnClickListener(v -> acceptPayment("Cash"));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Runs in finally, so the wallet check happens even if parsing failed; in that
                // case Pay_Amt may still be 0.0.
                getFinance();

            }

        });

    }

    /**
     * Same flow as getShareRide, but it also reads waiting time, the discount and the passenger
     * id, and the accept calls go through the single-ride endpoint.
     */
    public void getRide() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Ride_Id", Ride_Id);

        new AsyncTaskImage(MeterEndActivity.this, Services.GET_SINGLE_RIDE, map, true, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                jsonObject = jsonObject.getJSONObject("Ride");

                String Waiting_Time = jsonObject.getString("Waiting_Time");
                String Waiting_Price = jsonObject.getString("Waiting_Price");
                String Distance_Price = jsonObject.getString("Distance_Price");
                String Distance = jsonObject.getString("Distance");
                String Grand_Total = jsonObject.getString("Grand_Total");
                String Passenger_Outstanding = jsonObject.getString("Passenger_Outstanding");
                String Discount_Amount_Value = jsonObject.getString("Discount_Amount_Value");
                String Payment_Type = jsonObject.getString("Payment_Type");
                String Passenger_Corporate = jsonObject.getString("Passenger_Corporate");
                String Ride_Code = jsonObject.getString("Ride_Code");
                String Driver_Id = jsonObject.getString("Driver_Id");
                String Passenger_Id = jsonObject.getString("Passenger_Id");

                // The ride code becomes the Code passed to PaymentActivity.
                Code = Ride_Code;
                Pay_Amt = Double.parseDouble(Grand_Total.equals("") ? "0.0" : Grand_Total);

                tvTotalAmount.setText(Services.CURRENCY + " " + Grand_Total);
                tvDistance.setText(Distance);
                tvDistancePrice.setText(Services.CURRENCY + " " + Distance_Price);
                tvWaitTime.setText(Waiting_Time);
                tvWaitPrice.setText(Services.CURRENCY + " " + Waiting_Price);
                tvOutAmount.setText(Services.CURRENCY + " " + Passenger_Outstanding);
                // tvPaymentType shows the discount amount with the currency prefix.
                tvPaymentType.setText(Services.CURRENCY + " " + Discount_Amount_Value);

                tvCorporate.setVisibility(Passenger_Corporate.equals("1") ? View.VISIBLE : View.GONE);

                switch (Payment_Type) {

                    case "Card":

                        tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCash.setTextColor(getResources().getColor(R.color.black));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvCard.setTextColor(getResources().getColor(R.color.white));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCorporate.setTextColor(getResources().getColor(R.color.black));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
                        tvWallet.setTextColor(getResources().getColor(R.color.black));

                        break;

                    case "Corporate":

                        tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCash.setTextColor(getResources().getColor(R.color.black));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCard.setTextColor(getResources().getColor(R.color.black));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvCorporate.setTextColor(getResources().getColor(R.color.white));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
                        tvWallet.setTextColor(getResources().getColor(R.color.black));

                        break;

                    case "Wallet":

                        tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCash.setTextColor(getResources().getColor(R.color.black));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCard.setTextColor(getResources().getColor(R.color.black));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCorporate.setTextColor(getResources().getColor(R.color.black));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvWallet.setTextColor(getResources().getColor(R.color.white));

                        break;

                    default:

                        tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        tvCash.setTextColor(getResources().getColor(R.color.white));

                        tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCard.setTextColor(getResources().getColor(R.color.black));

                        tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                        tvCorporate.setTextColor(getResources().getColor(R.color.black));

                        tvWallet.setBackgroundColor(getResources().getColor(R.color.white));
                        tvWallet.setTextColor(getResources().getColor(R.color.black));

                        break;

                }

                // Opens RateActivity with the driver's id for rating.
                layoutNext.setOnClickListener(v -> {

                    Intent intent = new Intent(MeterEndActivity.this, RateActivity.class);
                    intent.putExtra("User_Id", Driver_Id);
                    startActivity(intent);

                });

                // Passes the Passenger_Id captured from this response, so a later accept leads on
                // to rating that passenger.
                btnAccept.setOnClickListener(v -> {

                    switch (btnAccept.getText().toString()) {
                        case "Accept Payment Via Card":
                        case "කාඩ්පත හරහා ගෙවීම් පිළිගන්න":
                            acceptPayment(Passenger_Id, "Card");
                            break;
                        case "Accept Payment Via Corporate":
                        case "සංස්ථාපිතයෙන් ගෙවීම් පිළිගන්න":
                            acceptPayment(Passenger_Id, "Corporate");
                            break;
                        case "Accept Payment Via Wallet":
                            acceptPayment(Passenger_Id, "Wallet");
                            break;
                        case "Accept Payment Via Cash":
                        case "මුදල් හරහා මුදල් භාර ගන්න":
                            acceptPayment(Passenger_Id, "Cash");
                            break;
                    }

                });

                // Accepts cash directly for this passenger, without waiting for a broadcast.
                btnAcceptCash.setOnClickListener(v -> acceptPayment(Passenger_Id, "Cash"));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                getFinance();

            }

        });

    }

    /**
     * Also used by ivBack. It clears the task and returns to the home screen for the user's role,
     * finishing this screen.
     */
    @Override
    public void onBackPressed() {
        if (new SharedPrefs(MeterEndActivity.this).getUserType().equals("Driver")) {

            Intent intent = new Intent(MeterEndActivity.this, DriverMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        } else {

            Intent intent = new Intent(MeterEndActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        }
    }

    /**
     * Sends the shared-meter id when Ride_Id is "0", with Open_Type matching, and shows the
     * server's Message as a toast. Any error in the response is silently ignored.
     */
    private void sendRideMail() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Ride_Id", !Ride_Id.equals("0") ? Ride_Id : Share_Meter_Id);
        map.put("Open_Type", !Ride_Id.equals("0") ? "Ride" : "Share_Meter");
        map.put("User_Id", new SharedPrefs(MeterEndActivity.this).getUserId());

        new AsyncTaskImage(MeterEndActivity.this, Services.SEND_RIDE_EMAIL, map, true, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                Toast.makeText(MeterEndActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

            } catch (Exception ignored) {

            }

        });

    }

    /**
     * The ad id, parsed as an int, serves as both the PendingIntent request code and the
     * notification id, so a repeat of the same ad replaces its earlier notification. A non-numeric
     * id throws here, and getNearBy's catch then ends its loop early.
     */
    private void sendNotification(String adName, String adId) {

        int intId = Integer.parseInt(adId);

        Intent i = new Intent(MeterEndActivity.this, SplashActivity.class);
        // SplashActivity receives the ad id with Type "Near_By" when the notification is tapped.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("Id", adId);
        i.putExtra("Type", "Near_By");

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(MeterEndActivity.this, intId, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // The default flags are distinct bits, so adding them gives the same result as combining
        // them with OR.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MeterEndActivity.this)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Ad Near By You")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(adName))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_VIBRATE + Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        // Both branches set the launcher small icon; Lollipop and later also tint it with
        // colorPrimary.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The counter rises on each call, while the notification id itself comes from intId.
        nId++;

        if (mNotificationManager != null) {
            mNotificationManager.notify(intId, mBuilder.build());
        }

        Log.e("nId", nId + "_");

    }

    /**
     * Sends coordinates only when latLng is known, and on Status "1" posts one notification per
     * alert. The finally block then navigates even if the request failed. With isShare it opens
     * MeterShareActivity using rideId as Share_Ride_Id. With isRide it returns to
     * DriverMainActivity. With neither, a driver opens RateActivity using rideId as User_Id and a
     * passenger stays on this screen.
     */
    private void getNearBy(String rideId, Boolean isRide, Boolean isShare) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        if (latLng != null) {
            map.put("Latitude", String.valueOf(latLng.latitude));
            map.put("Longitude", String.valueOf(latLng.longitude));
        }

        new AsyncTaskImage(MeterEndActivity.this, Services.NEAR_BY_ALERTS, map, true, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                String Status = jsonObject.getString("Status");

                if (Status.equals("1")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("Nearby_Alerts");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject data = jsonArray.getJSONObject(i);

                        String Ad_Id = data.getString("Ad_Id");
                        String Ad_Name = data.getString("Ad_Name");

                        sendNotification(Ad_Name, Ad_Id);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Move on whether or not the alerts could be loaded
                if (isShare) {

                    Intent intent = new Intent(MeterEndActivity.this, MeterShareActivity.class);
                    intent.putExtra("Share_Ride_Id", rideId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    if (isRide) {

                        Intent intent = new Intent(MeterEndActivity.this, DriverMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    } else {

                        // Passengers reach this branch from callPaymentNoti and stay here.
                        if (new SharedPrefs(MeterEndActivity.this).getUserType().equals("Driver")) {

                            Intent intent = new Intent(MeterEndActivity.this, RateActivity.class);
                            intent.putExtra("User_Id", rideId);
                            startActivity(intent);

                        }

                    }
                }

            }

        });

    }

    /**
     * Shows the wallet only when the user's finance total is positive and covers Pay_Amt. For
     * example, a total of 500 with Pay_Amt 350 shows it, Pay_Amt 600 hides it, and an empty or
     * zero total hides it. A parse error leaves the visibility unchanged.
     */
    private void getFinance() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", new SharedPrefs(MeterEndActivity.this).getUserId());

        new AsyncTaskImage(MeterEndActivity.this, Services.FINANCE_LIST, map, true, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                String Finance_Total = jsonObject.getString("Finance_Total");

                double financeTotal = Double.parseDouble(Finance_Total.equals("") ? "0.0" : Finance_Total);

                if (financeTotal <= 0) {

                    tvWallet.setVisibility(View.GONE);

                } else {

                    // An equal amount counts as covered, so the wallet stays visible when Pay_Amt
                    // equals the total.
                    if (Pay_Amt > financeTotal) {

                        tvWallet.setVisibility(View.GONE);

                    } else {

                        tvWallet.setVisibility(View.VISIBLE);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

}
