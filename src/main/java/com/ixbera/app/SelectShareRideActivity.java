/*
 * Lets a passenger pick one or more offered share rides, then asks their drivers one at a time
 * until one accepts. makeShareArray turns the JSON extra into ShareUtils rows, drops
 * commission-blocked rides for cash payments, and tracks checked ride ids through the adapter
 * listener. Book Now copies the checked rides into shareList and opens the waiting dialog.
 * sendRequest moves driverPos through shareList and sends a request to that driver, and the
 * runnable from callMethod repeats this every ALERT_GAP_SECONDS. A broadcast decline moves on to
 * the next driver at once, an accept opens the trip screen, and running out of drivers leaves the
 * screen.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Adapters.SelectShareRideAdapter;
import com.ixbera.app.DataUtils.ShareUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class SelectShareRideActivity extends AppCompatActivity {
    String shareJsonArray;
    LatLng Pick_Location;
    LatLng Drop_Location;
    String Pick_Address;
    String Drop_Address;
    String Vehicle_Id;
    String Home_Id;
    String Tariff_Id;
    String Estimated_Price;
    String Payment_Type;

    /**
     * Parsed rides that pass the payment filter, in JSON order; its positions are the adapter
     * positions the selection listener receives.
     */
    ArrayList<ShareUtils> shareRideArray;
    /**
     * Checked rides in shareRideArray order, rebuilt on each Book Now tap; driverPos indexes into
     * this list.
     */
    ArrayList<ShareUtils> shareList;
    /**
     * Share_Ride_Id values of the checked rows; checking and then unchecking a row adds and then
     * removes its id.
     */
    ArrayList<String> getSelectedId;
    RecyclerView rcRides;
    Button btnBookNow;

    //Popup Driver Detail
    Dialog dialog;
    ImageView ivPopUser;
    TextView tvPopName;
    TextView tvPopVehicleNumber;
    TextView tvPopInfo;
    /**
     * Index of the driver asked last; it is set to -1 before each round so the pre-increment in
     * sendRequest starts at 0.
     */
    int driverPos = 0;

    /**
     * Holds milliseconds despite the name, because onCreate multiplies the stored seconds by 1000.
     */
    int ALERT_GAP_SECONDS = 0;

    /**
     * Handles push results rebroadcast under the action messageBrodCast; it is registered only
     * between onResume and onPause.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String Id = bundle.getString("Id");
            String Type = bundle.getString("Type");
            String msg = bundle.getString("msg");

            // A decline cuts the current wait short: the pending timer is dropped, the next driver
            // is asked at once and a fresh full gap is scheduled.
            if (Type.equals("Share_Request_Cancel")) {
                handler.removeCallbacks(runnable);
                sendRequest();
                callMethod();
            } else if (Type.equals("Share_Request_Accept")) {
                Toast.makeText(SelectShareRideActivity.this, msg, Toast.LENGTH_LONG).show();
                // The timer is stopped first so that no later driver is asked after one has
                // accepted.
                handler.removeCallbacks(runnable);

                Intent newReq = new Intent(SelectShareRideActivity.this, TripPassengerActivity.class);
                newReq.putExtra("Request_Id", "0");
                newReq.putExtra("Share_Request_Id", Id);
                // The clear-task flags leave the trip screen as the only activity, so Back cannot
                // return to this selection list.
                newReq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newReq);
                finish();

            }

        }
    };


    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_share_ride);

        // All these extras come from the screen that starts this one; Pick_Location must be
        // present because callRequest reads its coordinates directly, while Drop_Location may be
        // null.
        shareJsonArray = (String) getIntent().getStringExtra("Share_Ride_Array");
        Pick_Location = (LatLng) getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = (LatLng) getIntent().getParcelableExtra("Drop_Location");

        Vehicle_Id = (String) getIntent().getStringExtra("Vehicle_Id");
        Home_Id = (String) getIntent().getStringExtra("Home_Id");
        Tariff_Id = (String) getIntent().getStringExtra("Tariff_Id");
        Payment_Type = (String) getIntent().getStringExtra("Payment_Type");
        Estimated_Price = (String) getIntent().getStringExtra("Estimated_Price");
        Pick_Address = (String) getIntent().getStringExtra("Pick_Address");
        Drop_Address = (String) getIntent().getStringExtra("Drop_Address");


        rcRides = findViewById(R.id.rcRides);
        btnBookNow = findViewById(R.id.btnBookNow);
        getSelectedId = new ArrayList<>();

        // Collects the checked rides in list order, not in the order they were checked; with none
        // checked it only shows a toast.
        btnBookNow.setOnClickListener(view -> {
            shareList = new ArrayList<>();
            for (int i = 0; i < shareRideArray.size(); i++) {
                if (getSelectedId.contains(shareRideArray.get(i).getShare_Ride_Id())) {
                    shareList.add(shareRideArray.get(i));
                }
            }

            if (shareList.size() == 0) {
                Toast.makeText(SelectShareRideActivity.this, "Please select at least one share ride", Toast.LENGTH_LONG).show();
            } else {
                showReqPopupUser();
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(view -> {
            onBackPressed();
        });

        rcRides.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rcRides.setLayoutManager(linearLayoutManager);
        rcRides.setNestedScrollingEnabled(false);

        // It is reset here and again in showReqPopupUser, because sendRequest increments it before
        // use.
        driverPos = -1;

        String gapSemSeconds = new SharedPrefs(SelectShareRideActivity.this).getDataPage1("Alert_Gap_Seconds_Share");
        // An unset setting counts as 0, so the next driver is tried on the next pass; a stored
        // "15" gives 15000 ms.
        ALERT_GAP_SECONDS = Integer.parseInt(gapSemSeconds.equals("") ? "0" : gapSemSeconds) * 1000;

        // Runs after the views exist because it sets the adapter on rcRides and replaces
        // getSelectedId.
        makeShareArray();

    }

    /**
     * Parses shareJsonArray into ShareUtils rows, each carrying its stop legs, then filters the
     * rows and binds them to the list. Any parse failure, such as a missing key, ends in the catch
     * with a toast.
     */
    private void makeShareArray() {
        try {

            JSONArray jsonArray = new JSONArray(shareJsonArray);

            ArrayList<ShareUtils> shareList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String Share_Ride_Id = jsonObject.getString("Share_Ride_Id");
                String Start_Latitude = jsonObject.getString("Start_Latitude");
                String Start_Longitude = jsonObject.getString("Start_Longitude");
                String Start_Address = jsonObject.getString("Start_Address");
                String Stop_Latitude = jsonObject.getString("Stop_Latitude");
                String Stop_Longitude = jsonObject.getString("Stop_Longitude");
                String Stop_Address = jsonObject.getString("Stop_Address");
                String Start_Date = jsonObject.getString("Start_Date");
                String Start_Time = jsonObject.getString("Start_Time");
                String Seats_Offer = jsonObject.getString("Seats_Offer");
                String Driver_Id = jsonObject.getString("_Driver_Id");
                String Commission_Block = jsonObject.getString("Commission_Block");


                // An empty Booked_Seats counts as none booked, so the subtraction below can parse
                // it.
                String Booked_Seats = jsonObject.getString("Booked_Seats");
                if (Booked_Seats.equals("")) {
                    Booked_Seats = "0";
                }

                String Vehicle_Brand = jsonObject.getString("Vehicle_Brand");
                String Brand_Model = jsonObject.getString("Brand_Model");
                String Vehicle_Reg_Number = jsonObject.getString("Vehicle_Reg_Number");
                String Profile_Image = jsonObject.getString("Profile_Image");
                String Login_Type = jsonObject.getString("Login_Type");
                String User_Name = jsonObject.getString("User_Name");

                // Only app-login users have an image name that needs the server image path in
                // front; other login types keep the value as given.
                if (Login_Type.equals("App")) {
                    Profile_Image = Services.USER_IMAGES + Profile_Image;
                }

                // Seats still free; for example Seats_Offer 4 and Booked_Seats 1 give 3, and this
                // value, not the offered count, is stored as Book_Seats.
                int canBook = Integer.parseInt(Seats_Offer) - Integer.parseInt(Booked_Seats);

                ArrayList<ShareUtils> legsList = new ArrayList<>();
                // Each leg keeps only its coordinates and address, in a ShareUtils of its own.
                JSONArray jsonArrayLegs = jsonObject.getJSONArray("Share_Ride_Legs");
                for (int j = 0; j < jsonArrayLegs.length(); j++) {
                    JSONObject jsonObjectLegs = jsonArrayLegs.getJSONObject(j);
                    String Latitude = jsonObjectLegs.getString("Latitude");
                    String Longitude = jsonObjectLegs.getString("Longitude");
                    String Address = jsonObjectLegs.getString("Address");

                    ShareUtils shareUtilsLegs = new ShareUtils();
                    shareUtilsLegs.setLatitude(Latitude);
                    shareUtilsLegs.setLongitude(Longitude);
                    shareUtilsLegs.setAddress(Address);
                    legsList.add(shareUtilsLegs);
                }

                ShareUtils shareUtils = new ShareUtils();
                shareUtils.setShare_Ride_Id(Share_Ride_Id);
                shareUtils.setStart_Latitude(Start_Latitude);
                shareUtils.setStart_Longitude(Start_Longitude);
                shareUtils.setStart_Address(Start_Address);
                shareUtils.setStop_Latitude(Stop_Latitude);
                shareUtils.setStop_Longitude(Stop_Longitude);
                shareUtils.setStop_Address(Stop_Address);
                shareUtils.setStart_Date(Start_Date);
                shareUtils.setStart_Time(Start_Time);
                shareUtils.setLegsList(legsList);
                shareUtils.setSeats_Offer(Seats_Offer);
                shareUtils.setBook_Seats(String.valueOf(canBook));
                shareUtils.setDriver_Id(Driver_Id);
                shareUtils.setCommission_Block(Commission_Block);
                shareUtils.setVehicle_Brand(Vehicle_Brand);
                shareUtils.setBrand_Model(Brand_Model);
                shareUtils.setVehicle_Reg_Number(Vehicle_Reg_Number);
                shareUtils.setProfile_Image(Profile_Image);
                shareUtils.setUser_Name(User_Name);

                shareList.add(shareUtils);
            }

            shareRideArray = new ArrayList<>();
            // For cash payments only rides whose Commission_Block is exactly "0" are offered; any
            // other payment type keeps every ride.
            if (Payment_Type.equals("Cash")) {
                for (int i = 0; i < shareList.size(); i++) {
                    if (shareList.get(i).getCommission_Block().equals("0")) {
                        shareRideArray.add(shareList.get(i));
                    }
                }
            } else {
                shareRideArray.addAll(shareList);
            }

            // The selection is cleared because the new adapter's positions refer to the freshly
            // built shareRideArray.
            getSelectedId = new ArrayList<>();
            final SelectShareRideAdapter selectShareRideAdapter = new SelectShareRideAdapter(this, shareRideArray);
            rcRides.setAdapter(selectShareRideAdapter);
            // Maps a row's position to its ride id so the selection survives regardless of adapter
            // position.
            selectShareRideAdapter.setListener((pos, isChecked) -> {
                if (isChecked) {
                    getSelectedId.add(shareRideArray.get(pos).getShare_Ride_Id());
                } else {
                    getSelectedId.remove(shareRideArray.get(pos).getShare_Ride_Id());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Leaves Book Now's loop over shareRideArray with a list to read when parsing failed
            // before the list was created.
            if (shareRideArray == null) {
                shareRideArray = new ArrayList<>();
            }
            Toast.makeText(SelectShareRideActivity.this, "Unable to load share rides", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the non-cancelable waiting dialog and starts a new round of requests from the first
     * checked ride.
     */
    private void showReqPopupUser() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_client_ride_request_1, null);
        dialog = new Dialog(SelectShareRideActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(layout);

        ivPopUser = layout.findViewById(R.id.ivUser);
        tvPopName = layout.findViewById(R.id.tvName);
        tvPopVehicleNumber = layout.findViewById(R.id.tvVehicleNumber);
        tvPopInfo = layout.findViewById(R.id.tvInfo);

        // Cancel stops further driver requests and leaves the screen instead of returning to the
        // ride list.
        layout.findViewById(R.id.tvCancel).setOnClickListener(v -> {
            dialog.cancel();
            dialog.dismiss();
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            onBackPressed();
        });


        // The dialog views must exist before sendRequest, which fills them with the driver's
        // details.
        dialog.show();
        driverPos = -1;
        sendRequest();
        // The first driver is asked at once; callMethod schedules the next one a full gap later.
        callMethod();
    }

    /**
     * Advances to the next checked ride, shows its driver in the dialog and sends the request;
     * with two rides, successive calls reach index 0, then 1, then 2, which ends the round.
     */
    private void sendRequest() {
        driverPos++;
        if (driverPos < shareList.size()) {
            ShareUtils shareUtils = shareList.get(driverPos);
            String Driver_Id = shareUtils.getDriver_Id();
            String Share_Ride_Id = shareUtils.getShare_Ride_Id();
            Glide.with(this).load(shareUtils.getProfile_Image()).thumbnail(Glide.with(this).load(R.drawable.logo)).apply(RequestOptions.circleCropTransform()).into(ivPopUser);
            tvPopVehicleNumber.setText(shareUtils.getVehicle_Reg_Number());
            tvPopInfo.setText(shareUtils.getBrand_Model() + " / " + shareUtils.getVehicle_Brand());
            tvPopName.setText(shareUtils.getUser_Name());


            Log.e("Driver_Id", Driver_Id);
            callRequest(Driver_Id, Share_Ride_Id);
        } else {
            Log.e("Driver_Over", "Driver_Over");
            Toast.makeText(SelectShareRideActivity.this, "All Drivers Are Busy at the moment", Toast.LENGTH_LONG).show();
            // Once every driver has been asked without an accept, the repeating timer stops, the
            // dialog closes and the screen is left.
            handler.removeCallbacks(runnable);
            if (dialog != null) {
                dialog.dismiss();
            }
            onBackPressed();
        }
    }


    @SuppressLint("MissingSuperCall")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending request so that no driver is asked after the activity is gone.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only while this
        // screen is in front.
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("messageBrodCast");
        registerReceiver(fcmReceiver, filter);
    }

    final Handler handler = new Handler();
    Runnable runnable;

    /**
     * Each run asks the next driver and re-posts itself one gap later, so the nth extra driver is
     * asked about n gaps after the first. Each call starts its own chain, so callers remove the
     * previous runnable first.
     */
    public void callMethod() {
        runnable = new Runnable() {
            @Override
            public void run() {
                sendRequest();
                handler.postDelayed(this, ALERT_GAP_SECONDS);
            }
        };
        handler.postDelayed(runnable, ALERT_GAP_SECONDS);
    }


    /**
     * Builds the form fields for one share request to the given driver and passes them to
     * AsyncTaskImage with SEND_SHARE_REQUEST. The reply is only logged; accept and decline are
     * handled in fcmReceiver.
     */
    public void callRequest(String Driver_Id, String Share_Ride_Id) {
        HashMap<String, String> mapData = new HashMap<>();
        mapData.put("Accesskey", Services.Accesskey);
        mapData.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        mapData.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        mapData.put("Pick_Locations", Pick_Address);
        // Without a drop location the coordinates are sent as empty strings, while Drop_Locations
        // still carries Drop_Address as given.
        if (Drop_Location != null) {
            mapData.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            mapData.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            mapData.put("Drop_Latitude", "");
            mapData.put("Drop_Longitude", "");
        }
        mapData.put("Drop_Locations", Drop_Address);
        mapData.put("Passenger_Id", new SharedPrefs(SelectShareRideActivity.this).getUserId());
        mapData.put("Driver_Id", Driver_Id);
        mapData.put("Vehicle_Id", Vehicle_Id);

        mapData.put("Home_Id", Home_Id);
        mapData.put("Share_Ride_Id", Share_Ride_Id);
        mapData.put("Estimated_Price", Estimated_Price);
        mapData.put("Payment_Type", Payment_Type);

        Log.e("post_Req", mapData.toString());

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(SelectShareRideActivity.this, Services.SEND_SHARE_REQUEST, mapData, false, result -> {
            try {
                Log.e("res_Req", result + "_");
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }
}
