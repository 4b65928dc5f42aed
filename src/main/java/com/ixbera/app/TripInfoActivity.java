/*
 * Shows details for one ride: trip mode, vehicle, pick-up and drop addresses, a user's name,
 * rating and photo, and the fare rules. The data comes from REQUEST_LIST_SINGLE, keyed by the
 * Ride_Id and Open_Type extras of the launching intent. Both extras are kept in fields because
 * getRequests sends them and the receipt button passes them on to TripReceiptActivity.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbera.app.Helpers.CustomRatingBar;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class TripInfoActivity extends AppCompatActivity {
    Button btnShare, btnReceipt;
    ImageView ivUser, ivCall;
    TextView tvTripType, tvVehicleType, tvPickAddress, tvDropAddress, tvName, tvRate, tvInfo, tvMinFare, tvMinFarePrice, tvAfter,
            tvAfterKm, tvWait, tvWaitPrice;
    CustomRatingBar customRating;
    LinearLayout layoutWait;

    String Ride_Id, Open_Type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_info);

        // Open_Type must be present, because it is compared with equals below before any network
        // call.
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Open_Type = getIntent().getStringExtra("Open_Type");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        btnShare = findViewById(R.id.btnShare);
        tvTripType = findViewById(R.id.tvTripType);
        tvVehicleType = findViewById(R.id.tvVehicleType);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvName = findViewById(R.id.tvName);
        ivUser = findViewById(R.id.ivUser);
        ivCall = findViewById(R.id.ivCall);
        customRating = findViewById(R.id.customRating);
        tvRate = findViewById(R.id.tvRate);
        tvInfo = findViewById(R.id.tvInfo);
        btnReceipt = findViewById(R.id.btnReceipt);
        tvMinFare = findViewById(R.id.tvMinFare);
        tvMinFarePrice = findViewById(R.id.tvMinFarePrice);
        tvAfter = findViewById(R.id.tvAfter);
        tvAfterKm = findViewById(R.id.tvAfterKm);
        tvWait = findViewById(R.id.tvWait);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        layoutWait = findViewById(R.id.layoutWait);

        // The waiting-charge row is hidden up front for Share_Meter trips, so the waiting price
        // filled in later never shows for them.
        layoutWait.setVisibility(Open_Type.equals("Share_Meter") ? View.GONE : View.VISIBLE);

        btnReceipt.setOnClickListener(v -> {
            Intent intent = new Intent(this, TripReceiptActivity.class);
            intent.putExtra("Ride_Id", Ride_Id);
            intent.putExtra("Open_Type", Open_Type);
            startActivity(intent);
        });

        getRequests();
    }

    /**
     * The response holds a single object under "Requests". All sixteen fields are read with
     * getString before any view is touched, so one missing key sends control to the catch and
     * leaves every label unfilled.
     */
    private void getRequests() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Open_Type);

        new AsyncTaskImage(this, Services.REQUEST_LIST_SINGLE, params, true, response -> {
            try {
                Log.e("trip", response + "_");
                JSONObject jsonObject = new JSONObject(response);
                JSONObject reqObject = jsonObject.getJSONObject("Requests");

                String Trip_Mode = reqObject.getString("Trip_Mode");
                String Vehicle_Name = reqObject.getString("Vehicle_Name");
                String Pick_Address = reqObject.getString("Pick_Address");
                String Drop_Address = reqObject.getString("Drop_Address");
                String First_Km_Distance_Block = reqObject.getString("First_Km_Distance_Block");
                String First_Distance_Block_Price = reqObject.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = reqObject.getString("Additional_Distance_Price");
                String Free_Waiting_Min = reqObject.getString("Free_Waiting_Min");
                String Price_Per_Waiting_Min = reqObject.getString("Price_Per_Waiting_Min");
                String Brand_Model = reqObject.getString("Brand_Model");
                String Vehicle_Brand = reqObject.getString("Vehicle_Brand");
                String Vehicle_Reg_Number = reqObject.getString("Vehicle_Reg_Number");
                String Profile_Image = reqObject.getString("Profile_Image");
                String User_Name = reqObject.getString("User_Name");
                String Login_Type = reqObject.getString("Login_Type");
                String Rate = reqObject.getString("Rate");

                // Maps trip mode codes "1", "2" and "3" to Taxi, Share and Taxi + Share. Any other
                // code shows empty text. For example, "2" fails the first test and then matches
                // the second.
                String tripMode = Trip_Mode.equals("1") ? "Taxi" : "";
                tripMode = Trip_Mode.equals("2") ? "Share" : tripMode;
                tripMode = Trip_Mode.equals("3") ? "Taxi + Share" : tripMode;

                tvTripType.setText(tripMode);
                tvVehicleType.setText(Vehicle_Name);
                tvPickAddress.setText(Pick_Address);
                tvDropAddress.setText(Drop_Address);
                tvName.setText(User_Name);
                // Rate must parse as a float. If it does not, the exception is caught, the labels
                // set above keep their values and every label below stays unset.
                customRating.setScore(Float.parseFloat(Rate));
                tvRate.setText(Rate);
                // Joins model, registration number and brand with hyphens, in that order.
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                // The first distance block appears in both fare lines. For example, a block of "3"
                // reads min_fare, then 3, then min_fare1.
                tvMinFare.setText(getString(R.string.min_fare) + " " + First_Km_Distance_Block + " " + getString(R.string.min_fare1));
                tvMinFarePrice.setText(Services.CURRENCY + " " + First_Distance_Block_Price);
                tvAfter.setText(getString(R.string.after) + " " + First_Km_Distance_Block + " " + getString(R.string.after_km));
                tvAfterKm.setText(Services.CURRENCY + " " + Additional_Distance_Price);
                tvWait.setText(getString(R.string.wait_charge) + " (" + getString(R.string.after) + " " + Free_Waiting_Min + " " + getString(R.string.min));
                tvWaitPrice.setText(Services.CURRENCY + " " + Price_Per_Waiting_Min);

                // app users have an uploaded image on the server, others a full URL
                String image_url = "";
                if (Login_Type.equals("App")) {
                    image_url = Services.USER_IMAGES + Profile_Image;
                } else {
                    image_url = Profile_Image;
                }

                // Shows the user drawable as a thumbnail while the profile image loads, and crops
                // the result to a circle.
                Glide.with(this)
                        .load(image_url)
                        .thumbnail(Glide.with(this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform()).into(ivUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
