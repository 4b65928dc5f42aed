/*
 * Shows a fare estimate for a trip between a pickup and a drop point on a map, lets the passenger
 * pick a payment method and promo code, then offers the ride to drivers one after another until
 * one accepts. onCreate reads the intent extras, draws the markers and route, and builds the
 * driver list from the payment choice; getTariff fills in the fare panel. Confirm either opens the
 * popup at once or first goes through BookLaterActivity and comes back through onActivityResult.
 * The popup, sendRequest, callMethod and the broadcast receiver share driverPos,
 * driverVehicleList, dialog and runnable to step through drivers on a timer or on a driver's
 * cancel reply.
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
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.DataUtils.DriverVehicleUtils;
import com.ixbera.app.Helpers.DrawRouteMap;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Screen that collects the booking choices and runs the driver-by-driver request loop; the lint
 * suppression covers the concatenated strings passed to setText throughout.
 */
@SuppressLint("SetTextI18n")
public class EstimationTaxiActivity extends AppCompatActivity {
    /**
     * Booking values taken from the launching intent; Discount_Id is also changed by checkPromo
     * and the cancel-promo link, and every driver request sends its current value.
     */
    String Vehicle_Id, Home_Id, Tariff_Id, Drop_Address, Discount_Code, Discount_Id, IB, Vehicle_Name, Vehicle_Image;
    GoogleMap mMap;
    TextView edtLocation, edtDest, tvMinFare, tvMinFarePrice, tvAfter, tvAfterKm, tvWait, tvWaitPrice, tvDistance, tvPrice, tvRemarks;
    Button btnConfirm, btnCancel;
    RadioButton cbDebit, cbCash, cbWallet;
    LinearLayout layoutFareTab, layoutCashTab, layoutPromoTab, layoutFare, layoutCash, layoutPromo;
    EditText edtPromo;
    TextView tvApplyPromo, tvCancelPromo;
    /**
     * Drivers offered the request, in order; it is rebuilt from mainDriverArray whenever the
     * payment choice changes, and onActivityResult can replace it.
     */
    ArrayList<DriverVehicleUtils> driverVehicleList;
    ArrayList<DriverVehicleUtils> mainDriverArray;
    /**
     * Index of the driver currently being asked. Each round resets it to -1 so the first
     * pre-increment in sendRequest lands on 0.
     */
    int driverPos = 0;
    /**
     * Holds milliseconds, not seconds: a stored value of "5" becomes 5000 here and is used as the
     * delay between drivers.
     */
    int ALERT_GAP_SECONDS = 0;
    Dialog dialog;
    LatLng Pick_Location, Drop_Location;
    /**
     * Both ids stay "0" unless the intent supplies them or BookLaterActivity returns them, and
     * they are sent with every driver request.
     */
    String Courier_Id = "0";
    String Book_Later_Id = "0";
    ImageView ivPopUser;
    TextView tvPopName, tvPopVehicleNumber, tvPopInfo;
    /**
     * Stays "0" until the tariff response arrives, so a request sent before then carries a zero
     * estimate.
     */
    String Estimated_Price = "0";
    /**
     * Receives the "messageBrodCast" broadcasts registered in onCreate; Type picks the reaction,
     * Id is the request id passed to the trip screen, and msg is shown to the user.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String Id = extras.getString("Id");
            String Type = extras.getString("Type");
            String msg = extras.getString("msg");
            if (Type.equals("Request_Cancel")) {
                // The pending timer is cleared before asking the next driver, and callMethod then
                // starts a new one, so the next driver gets a full gap instead of what was left of
                // the old one.
                ha.removeCallbacks(runnable);
                //Send to some other driver
                sendRequest();
                callMethod();
            } else if (Type.equals("Request_Accept")) {
                Toast.makeText(EstimationTaxiActivity.this, msg, Toast.LENGTH_LONG).show();
                // The timer must stop here, or it would keep sending the request to further
                // drivers after this one accepted.
                ha.removeCallbacks(runnable);

                Intent intent1 = new Intent(EstimationTaxiActivity.this, TripPassengerActivity.class);
                intent1.putExtra("Request_Id", Id);
                intent1.putExtra("Share_Request_Id", "0");
                // Clearing the task means back from the trip screen does not return to this
                // estimate screen.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
                finish();
            }
        }
    };
    /**
     * Null until callMethod first runs; each callMethod call replaces it with a new runnable.
     */
    Runnable runnable;
    /**
     * Created with the activity, so the delayed runnables run on the main thread and may touch the
     * popup views directly.
     */
    final Handler ha = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_taxi);
        // Registered before anything else and unregistered in onDestroy, so replies can arrive for
        // as long as the screen exists.
        registerReceiver(fcmReceiver, new IntentFilter("messageBrodCast"));
        Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
        Pick_Location = getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = getIntent().getParcelableExtra("Drop_Location");
        Home_Id = getIntent().getStringExtra("Home_Id");
        Tariff_Id = getIntent().getStringExtra("Tariff_Id");
        mainDriverArray = getIntent().getParcelableArrayListExtra("Driver_Id");
        Drop_Address = getIntent().getStringExtra("Drop_Address");
        Discount_Code = getIntent().getStringExtra("Discount_Code");
        Discount_Id = getIntent().getStringExtra("Discount_Id");
        IB = getIntent().getStringExtra("IB");
        // Only when Home_Id is "4" are the vehicle image, name and the optional courier and
        // book-later ids read; otherwise image and name stay empty strings.
        if (Home_Id.equals("4")) {
            Vehicle_Image = getIntent().getStringExtra("Vehicle_Image");
            Vehicle_Name = getIntent().getStringExtra("Vehicle_Name");
            if (getIntent().hasExtra("Courier_Id")) {
                Courier_Id = getIntent().getStringExtra("Courier_Id");
            }
            if (getIntent().hasExtra("Book_Later_Id")) {
                Book_Later_Id = getIntent().getStringExtra("Book_Later_Id");
            }
        } else {
            Vehicle_Image = "";
            Vehicle_Name = "";
        }
        findViewById(R.id.ivBackDest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        edtLocation = findViewById(R.id.edtLocation);
        edtDest = findViewById(R.id.edtDest);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        layoutFareTab = findViewById(R.id.layoutFareTab);
        layoutCashTab = findViewById(R.id.layoutCashTab);
        layoutPromoTab = findViewById(R.id.layoutPromoTab);
        layoutFare = findViewById(R.id.layoutFare);
        layoutCash = findViewById(R.id.layoutCash);
        layoutPromo = findViewById(R.id.layoutPromo);
        edtPromo = findViewById(R.id.edtPromo);
        tvCancelPromo = findViewById(R.id.tvCancelPromo);
        tvApplyPromo = findViewById(R.id.tvApplyPromo);
        cbDebit = findViewById(R.id.cbDebit);
        cbCash = findViewById(R.id.cbCash);
        cbWallet = findViewById(R.id.cbWallet);
        tvMinFare = findViewById(R.id.tvMinFare);
        tvMinFarePrice = findViewById(R.id.tvMinFarePrice);
        tvAfter = findViewById(R.id.tvAfter);
        tvAfterKm = findViewById(R.id.tvAfterKm);
        tvWait = findViewById(R.id.tvWait);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvDistance = findViewById(R.id.tvDistance);
        tvPrice = findViewById(R.id.tvPrice);
        tvRemarks = findViewById(R.id.tvRemarks);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // INVISIBLE rather than GONE keeps the hidden promo tab's space in the tab row.
        if (IB.equals("1")) {
            layoutPromoTab.setVisibility(View.INVISIBLE);
        } else {
            layoutPromoTab.setVisibility(View.VISIBLE);
        }
        // A discount chosen earlier is shown again in the promo field; "0" means none.
        if (!Discount_Id.equals("0")) {
            edtPromo.setText(Discount_Code);
        }
        // Markers and route can only be added once the map is ready, so addMarker is never called
        // with a null mMap.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            // A route needs both points; without a drop point only the pickup marker is drawn,
            // because addMarker ignores a null location.
            if (Pick_Location != null && Drop_Location != null) {
                new DrawRouteMap(EstimationTaxiActivity.this, mMap, Pick_Location, Drop_Location);
            }
            addMarker(Pick_Location, true);
            addMarker(Drop_Location, false);
        });
        layoutFareTab.setOnClickListener(view -> setLayoutTab("Fare"));
        layoutCashTab.setOnClickListener(view -> setLayoutTab("Cash"));
        layoutPromoTab.setOnClickListener(view -> setLayoutTab("Promo"));
        btnConfirm.setOnClickListener(view -> {
            // For Home_Id "4" the booking goes through BookLaterActivity first; the code 6969
            // matches the check in onActivityResult, which then opens the popup.
            if (Home_Id.equals("4")) {
                Intent intent = new Intent(EstimationTaxiActivity.this, BookLaterActivity.class);
                intent.putExtra("Vehicle_Id", Vehicle_Id);
                intent.putExtra("Pick_Location", Pick_Location);
                intent.putExtra("Drop_Location", Drop_Location);
                intent.putExtra("Vehicle_Image", Vehicle_Image);
                intent.putExtra("Vehicle_Name", Vehicle_Name);
                intent.putExtra("Home_Id", Home_Id);
                intent.putExtra("Book_Later", true);
                startActivityForResult(intent, 6969);
            } else {
                showReqPopupUser();
            }
        });
        btnCancel.setOnClickListener(view -> onBackPressed());
        // Clicking the fare tab in code makes it the starting tab, with its highlight and content
        // shown.
        layoutFareTab.performClick();
        driverPos = -1;
        // Cash is checked before the listeners below are attached, so its listener does not fire
        // and the same filtering is done inline here.
        cbCash.setChecked(true);
        driverVehicleList = new ArrayList<>();
        if (cbCash.isChecked()) {
            for (int i = 0; i < mainDriverArray.size(); i++) {
                // For cash, only drivers whose getCommission_Block() is "0" are kept; card and
                // wallet use the full list.
                if (mainDriverArray.get(i).getCommission_Block().equals("0")) {
                    driverVehicleList.add(mainDriverArray.get(i));
                }
            }
        } else {
            driverVehicleList.addAll(mainDriverArray);
        }
        Log.e("driverVehicleList", driverVehicleList.size() + "_");
        // The three radio listeners uncheck each other to act as one group, and each rebuilds
        // driverVehicleList for the new choice.
        cbCash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbDebit.setChecked(false);
                cbWallet.setChecked(false);
                driverVehicleList = new ArrayList<>();
                for (int i = 0; i < mainDriverArray.size(); i++) {
                    if (mainDriverArray.get(i).getCommission_Block().equals("0")) {
                        driverVehicleList.add(mainDriverArray.get(i));
                    }
                }
                Log.e("driverVehicleList", driverVehicleList.size() + "_");
            }
        });
        cbDebit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbCash.setChecked(false);
                cbWallet.setChecked(false);
                driverVehicleList = new ArrayList<>();
                driverVehicleList.addAll(mainDriverArray);
                Log.e("driverVehicleList", driverVehicleList.size() + "_");
            }
        });
        cbWallet.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbCash.setChecked(false);
                cbDebit.setChecked(false);
                driverVehicleList = new ArrayList<>();
                driverVehicleList.addAll(mainDriverArray);
                Log.e("driverVehicleList", driverVehicleList.size() + "_");
            }
        });
        // An empty setting becomes "0", which gives a zero delay between drivers.
        String Alert_Gap_Seconds = new SharedPrefs(this).getDataPage1("Alert_Gap_Seconds");
        if (Alert_Gap_Seconds.equals("")) {
            Alert_Gap_Seconds = "0";
        }
        ALERT_GAP_SECONDS = Integer.parseInt(Alert_Gap_Seconds) * 1000;
        getTariff();
        // An empty code is refused locally; any other code is checked by the server.
        tvApplyPromo.setOnClickListener(view -> {
            String promo = edtPromo.getText().toString().trim();
            if (promo.equals("")) {
                Toast.makeText(this, "Please provide promo code", Toast.LENGTH_LONG).show();
            } else {
                checkPromo(promo);
            }
        });
        // Resetting Discount_Id to "0" means later requests carry no discount, even if a code was
        // accepted before.
        tvCancelPromo.setOnClickListener(view -> {
            edtPromo.setText("");
            Discount_Id = "0";
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6969 && resultCode == RESULT_OK) {
            if (data.hasExtra("Driver_Id"))
                driverVehicleList = data.getParcelableArrayListExtra("Driver_Id");
            Courier_Id = data.getStringExtra("Courier_Id");
            Book_Later_Id = data.getStringExtra("Book_Later_Id");
            showReqPopupUser();
        }
    }

    /**
     * Sends the code, vehicle and user to the server and shows its Message whatever the result;
     * only Status "1" stores the returned Discount_Id for later requests.
     */
    private void checkPromo(String promo) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("Accesskey", Services.Accesskey);
        hm.put("Code", promo);
        hm.put("Vehicle_Id", Vehicle_Id);
        hm.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.CHECK_PROMO_CODE, hm, true, response -> {
            try {
                JSONObject jo = new JSONObject(response);
                String Status = jo.getString("Status");
                String Message = jo.getString("Message");
                Toast.makeText(this, Message, Toast.LENGTH_LONG).show();
                if (Status.equals("1")) {
                    JSONObject Discount = jo.getJSONObject("Discount");
                    Discount_Id = Discount.getString("Discount_Id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Asks the server for the tariff of this trip and fills the fare panel, keeping the returned
     * Price as the estimate sent to drivers. Without a drop point the drop coordinates go as empty
     * strings.
     */
    private void getTariff() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("Accesskey", Services.Accesskey);
        hm.put("Tariff_Id", Tariff_Id);
        hm.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        hm.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        if (Drop_Location != null) {
            hm.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            hm.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            hm.put("Drop_Latitude", "");
            hm.put("Drop_Longitude", "");
        }
        new AsyncTaskImage(this, Services.GET_TARIFF, hm, true, response -> {
            try {
                JSONObject jo = new JSONObject(response);
                JSONObject Tariff = jo.getJSONObject("Tariff");
                String First_Km_Distance_Block = Tariff.getString("First_Km_Distance_Block");
                String First_Distance_Block_Price = Tariff.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = Tariff.getString("Additional_Distance_Price");
                String Free_Waiting_Min = Tariff.getString("Free_Waiting_Min");
                String Price_Per_Waiting_Min = Tariff.getString("Price_Per_Waiting_Min");
                String Remark = Tariff.getString("Remark");
                String Price = Tariff.getString("Price");
                String Distance = Tariff.getString("Distance");
                Estimated_Price = Price;
                tvMinFare.setText(getString(R.string.min_fare) + " " + First_Km_Distance_Block + " " + getString(R.string.min_fare1));
                tvMinFarePrice.setText(Services.CURRENCY + " " + First_Distance_Block_Price);
                tvAfter.setText(" " + First_Km_Distance_Block + " " + getString(R.string.after_km));
                tvAfterKm.setText(Services.CURRENCY + " " + Additional_Distance_Price);
                // Builds e.g. the wait label, then "after", the free minutes, and the minute
                // suffix from the string resources.
                tvWait.setText(getString(R.string.wait_charge) + "(" + getString(R.string.after) + Free_Waiting_Min + getString(R.string.min));
                tvWaitPrice.setText(Services.CURRENCY + " " + Price_Per_Waiting_Min);
                tvDistance.setText(Distance + " KM");
                tvPrice.setText(Services.CURRENCY + " " + Price);
                tvRemarks.setText(Remark);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether parsing worked or failed, so a launch with "directCall" always
                // opens the request popup once the tariff call returns.
                if (getIntent().hasExtra("directCall"))
                    showReqPopupUser();
            }
        });
    }

    /**
     * Builds a new non-cancelable popup for the driver being asked and starts a fresh round from
     * the first driver. Only its own cancel link closes it early, stopping the timer and leaving
     * the screen.
     */
    private void showReqPopupUser() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.popup_client_ride_request_1, null);
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(view);
        ivPopUser = view.findViewById(R.id.ivUser);
        tvPopName = view.findViewById(R.id.tvName);
        tvPopVehicleNumber = view.findViewById(R.id.tvVehicleNumber);
        tvPopInfo = view.findViewById(R.id.tvInfo);
        view.findViewById(R.id.tvCancel).setOnClickListener(view1 -> {
            dialog.cancel();
            dialog.dismiss();
            if (runnable != null) {
                ha.removeCallbacks(runnable);
            }
            onBackPressed();
        });
        // Starts a round: sendRequest moves to index 0 and shows the dialog, then callMethod
        // schedules the later drivers.
        driverPos = -1;
        sendRequest();
        callMethod();
    }

    /**
     * Moves to the next driver, shows them in the popup and sends them the request. With three
     * drivers, successive calls use indices 0, 1, 2, and the fourth finds 3 not less than size 3
     * and ends the round.
     */
    private void sendRequest() {
        driverPos++;
        // The dialog is shown only on the first step of a round; later steps just refresh its
        // views.
        if (driverPos == 0) {
            dialog.show();
        }
        if (driverPos < driverVehicleList.size()) {
            DriverVehicleUtils dvu = driverVehicleList.get(driverPos);
            String Driver_Id = dvu.getUser_Id();
            // This local shadows the field, so this.Vehicle_Id below means the activity's own
            // value.
            String Vehicle_Id = dvu.getVehicle_Id();

            Glide.with(this).load(dvu.getProfile_Image()).
                    thumbnail(Glide.with(this).load(R.drawable.logo)).apply(RequestOptions.circleCropTransform()).into(ivPopUser);
            tvPopVehicleNumber.setText(dvu.getVehicle_Reg_Number());
            tvPopInfo.setText(dvu.getBrand_Model() + " / " + dvu.getVehicle_Brand());
            tvPopName.setText(dvu.getUser_Name());
            Log.e("Driver_Id", Driver_Id);
            // When IB is "1" each driver's own vehicle id is sent; otherwise every driver gets the
            // vehicle id this screen was opened with.
            if (IB.equals("1")) {
                callRequest(Driver_Id, Vehicle_Id);
            } else {
                callRequest(Driver_Id, this.Vehicle_Id);
            }
        } else {
            Log.e("Driver_Over", "Driver_Over");
            Toast.makeText(this, "All Drivers Are Busy at the moment", Toast.LENGTH_LONG).show();
            // With no drivers left the timer is stopped, the popup closed and the screen left.
            ha.removeCallbacks(runnable);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer must be stopped here, or the handler would keep calling sendRequest after the
        // activity is gone.
        ha.removeCallbacks(runnable);
        unregisterReceiver(fcmReceiver);
    }

    /**
     * Posts one ride request for the given driver with the trip points, the address texts shown on
     * screen, the estimate, the discount and the payment type. The reply is only logged;
     * acceptance or cancel arrives through the broadcast receiver.
     */
    public void callRequest(String Driver_Id, String Vehicle_Id) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("Accesskey", Services.Accesskey);
        hm.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        hm.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        hm.put("Pick_Locations", edtLocation.getText().toString().trim());
        if (Drop_Location != null) {
            hm.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            hm.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            hm.put("Drop_Latitude", "");
            hm.put("Drop_Longitude", "");
        }
        hm.put("Drop_Locations", edtDest.getText().toString().trim());
        hm.put("Passenger_Id", new SharedPrefs(this).getUserId());
        hm.put("Driver_Id", Driver_Id);
        hm.put("Vehicle_Id", Vehicle_Id);
        hm.put("Home_Id", Home_Id);
        hm.put("Estimated_Price", Estimated_Price);
        hm.put("Discount_Id", Discount_Id);
        // Payment type follows the checked radio button, and falls to "Wallet" when neither cash
        // nor card is checked.
        if (cbCash.isChecked()) {
            hm.put("Payment_Type", "Cash");
        } else if (cbDebit.isChecked()) {
            hm.put("Payment_Type", "Card");
        } else {
            hm.put("Payment_Type", "Wallet");
        }
        hm.put("Courier_Id", Courier_Id);
        hm.put("Book_Later_Id", Book_Later_Id);

        Log.e("post_Req", hm.toString());
        new AsyncTaskImage(this, Services.SEND_REQUEST, hm, false, response -> {
            try {
                Log.e("res_Req", response + "_");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Highlights the chosen tab with its own drawable, clears the other two tabs to a transparent
     * color, and shows only the matching content panel; any other tab name changes nothing.
     */
    private void setLayoutTab(String tab) {
        switch (tab) {
            case "Fare":
                layoutFareTab.setBackground(getResources().getDrawable(R.drawable.req_back_1));
                layoutCashTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutPromoTab.setBackgroundColor(getResources().getColor(R.color.trans));

                layoutFare.setVisibility(View.VISIBLE);
                layoutCash.setVisibility(View.GONE);
                layoutPromo.setVisibility(View.GONE);
                break;
            case "Cash":

                layoutFareTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutCashTab.setBackground(getResources().getDrawable(R.drawable.req_back_2));
                layoutPromoTab.setBackgroundColor(getResources().getColor(R.color.trans));

                layoutFare.setVisibility(View.GONE);
                layoutCash.setVisibility(View.VISIBLE);
                layoutPromo.setVisibility(View.GONE);

                break;
            case "Promo":
                layoutFareTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutCashTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutPromoTab.setBackground(getResources().getDrawable(R.drawable.req_back_3));

                layoutFare.setVisibility(View.GONE);
                layoutCash.setVisibility(View.GONE);
                layoutPromo.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Places the pickup or drop marker and fills the matching address field; null locations are
     * skipped entirely.
     */
    public void addMarker(LatLng latLng, boolean pick) {
        if (latLng != null) {
            if (pick) {
                mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .title("Pickup Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                String pick_Locations = getAddressFromLatLng(latLng);
                edtLocation.setText(pick_Locations);
            } else {
                mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .title("Destination Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                // A drop address passed in the intent is used as it is; only an empty one is
                // looked up from the coordinates.
                if (Drop_Address.equals("")) {
                    String drop_Locations = getAddressFromLatLng(latLng);
                    edtDest.setText(drop_Locations);
                } else {
                    edtDest.setText(Drop_Address);
                }
            }
            CameraPosition cameraPosition = mMap.getCameraPosition();
            float mMapZoom = cameraPosition.zoom;
            // Centers on the marker at zoom 15 only when the map is further out than that; a
            // closer zoom is left as it is.
            if (mMapZoom < 15) {
                CameraPosition googlePlex = new CameraPosition.Builder().
                        target(latLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(googlePlex));
            }
        }
    }

    /**
     * Turns coordinates into one address line using the first geocoder result. Any exception,
     * including no results, gives an empty string.
     */
    private String getAddressFromLatLng(LatLng latlng) {
        List<Address> address;
        try {
            Geocoder geo = new Geocoder(this, Locale.getDefault());
            address = geo.getFromLocation(latlng.latitude, latlng.longitude, 1);
            int maxlines = address.get(0).getMaxAddressLineIndex();
            StringBuilder a = new StringBuilder();
            if (maxlines == 0) {
                a.append(address.get(0).getAddressLine(0));
                a.append(", ").append(address.get(0).getLocality());
                a.append(", ").append(address.get(0).getAdminArea());
                a.append(", ").append(address.get(0).getCountryName());
                a.append("-").append(address.get(0).getPostalCode());
                return a.toString();
            } else {
                StringBuilder a1 = new StringBuilder();
                for (int i = 0; i <= maxlines; i++) {
                    a1.append(address.get(0).getAddressLine(i));
                    if (i != address.get(0).getMaxAddressLineIndex())
                        a1.append(", ");
                }
                return a1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Schedules sendRequest to run every ALERT_GAP_SECONDS milliseconds, each run reposting
     * itself, until ha.removeCallbacks(runnable) stops it.
     */
    public void callMethod() {
        runnable = new Runnable() {
            public void run() {
                sendRequest();
                ha.postDelayed(this, ALERT_GAP_SECONDS);
            }
        };
        ha.postDelayed(runnable, ALERT_GAP_SECONDS);
    }

    /**
     * Map fragment from the layout; onCreate requests the map from it asynchronously.
     */
    SupportMapFragment mapFragment;
}
