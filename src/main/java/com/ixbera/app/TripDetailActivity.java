/*
 * Shows the full record of one finished ride: the ids passed in the launching intent are posted to
 * the server, and the returned ride fields fill the amount, commission, discount, payment,
 * address, distance and duration views. Shared rides, marked by a Share_Meter_Id other than "0",
 * show the passenger ride code and no discount. The date is reformatted to day-month-year, and the
 * bottom bar offers the same five destinations as the other driver screens.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class TripDetailActivity extends AppCompatActivity {
    String Finance_Id, Ride_Id, Share_Meter_Id;
    TextView tvRefNo, tvPayType, tvDate, tvAmount, tvPayment, tvCommission;
    TextView tvDiscount, tvTotalPayment, tvCashCardPayment, tvPickAddress;
    TextView tvDropAddress, tvPay, tvDuration, tvDistance, tvRideCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);

        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // All three ids are required by getRide; Share_Meter_Id also picks between the regular and
        // the shared-ride fields.
        Finance_Id = getIntent().getStringExtra("Finance_Id");
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Share_Meter_Id = getIntent().getStringExtra("Share_Meter_Id");

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tvRefNo = findViewById(R.id.tvRefNo);
        tvPayType = findViewById(R.id.tvPayType);
        tvDate = findViewById(R.id.tvDate);
        tvAmount = findViewById(R.id.tvAmount);
        tvPayment = findViewById(R.id.tvPayment);
        tvCommission = findViewById(R.id.tvCommission);
        tvDiscount = findViewById(R.id.tvDiscount);
        tvTotalPayment = findViewById(R.id.tvTotalPayment);
        tvCashCardPayment = findViewById(R.id.tvCashCardPayment);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvDuration = findViewById(R.id.tvDuration);
        tvDistance = findViewById(R.id.tvDistance);
        tvPay = findViewById(R.id.tvPay);
        tvRideCode = findViewById(R.id.tvRideCode);

        // Called after every view is bound, because the response handler writes into all of them.
        getRide();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar is rebuilt with a new adapter and listener on every resume.
        setBottomLayout(this);
    }

    private void setBottomLayout(final Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
        rvBottom.setNestedScrollingEnabled(false);

        BottomAdapterDriver bottomAdapter = new BottomAdapterDriver(context, 1);
        rvBottom.setAdapter(bottomAdapter);

        bottomAdapter.setListener(new BottomAdapterDriver.OnBottomListener() {
            @Override
            public void OnBottomClick(int position) {
                // Position 0 clears the task and finishes this screen when returning to
                // DriverMainActivity; the other positions stack their screen on top of this one.
                if (position == 0) {

                    Intent in = new Intent(context, DriverMainActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                    finish();
                } else if (position == 1) {
                    Intent in = new Intent(context, TripEarningActivity.class);
                    startActivity(in);
                } else if (position == 2) {
                    Intent in = new Intent(context, MessageActivity.class);
                    startActivity(in);
                } else if (position == 3) {
                    Intent in = new Intent(context, RatingActivity.class);
                    startActivity(in);
                } else if (position == 4) {
                    Intent in = new Intent(context, ScheduleTripActivity.class);
                    startActivity(in);
                }
            }
        });
    }

    /**
     * Posts the finance, share meter and ride ids and fills the views from the returned Ride
     * object. A missing field or a bad response is caught and logged, which leaves the views
     * unfilled.
     */
    private void getRide() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Finance_Id", Finance_Id);
        params.put("Share_Meter_Id", Share_Meter_Id);
        params.put("Ride_Id", Ride_Id);

        new AsyncTaskImage(this, Services.GET_SINGLE_RIDE_DETAIL, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            Log.e("res", response + "_");
                            JSONObject jb = new JSONObject(response);
                            JSONObject ro = jb.getJSONObject("Ride");
                            String Date = ro.getString("Date");
                            String distance = ro.getString("Distance");
                            String amount = ro.getString("Amount");
                            String discount = "0", rideCode = "";
                            // A Share_Meter_Id of "0" marks a regular ride that carries a discount
                            // and Ride_Code; otherwise discount stays "0" and the passenger ride
                            // code is shown. If the extra was absent, this line throws and nothing
                            // is displayed.
                            if (Share_Meter_Id.equals("0")) {
                                discount = ro.getString("Discount_Amount_Value");
                                rideCode = ro.getString("Ride_Code");
                            } else {
                                rideCode = ro.getString("Passenger_Ride_Code");

                            }

                            String commission = ro.getString("Commission_Amount");
                            String total = ro.getString("Grand_Total");
                            String pickAddress = ro.getString("Pick_Address");
                            String dropAddress = ro.getString("Drop_Address");
                            final String payType = ro.getString("Payment_Type");
                            String travel = ro.getString("Travel_Time");
                            String ride_outstanding = ro.getString("Passenger_Outstanding");

                            tvDate.setText(convertDate(Date));
                            tvRefNo.setText(Finance_Id);
                            tvPayType.setText(payType);
                            tvAmount.setText(Services.CURRENCY + " " + amount);
                            // An empty outstanding value is shown as 0, so the view never ends
                            // with a bare currency sign.
                            tvPayment.setText(Services.CURRENCY + " " + (ride_outstanding.equals("") ? "0" : ride_outstanding));
                            tvCommission.setText(Services.CURRENCY + " " + commission);
                            tvDiscount.setText(Services.CURRENCY + " " + discount);
                            tvTotalPayment.setText(Services.CURRENCY + " " + total);
                            // The cash or card line shows the grand total, the same figure as the
                            // total payment line.
                            tvCashCardPayment.setText(Services.CURRENCY + " " + total);

                            // Any payment type other than exactly "Cash" gets the card text.
                            tvPay.setText(payType.equals("Cash") ? getString(R.string.cash_pay) : getString(R.string.card_pay));
                            tvDuration.setText(travel);
                            tvDistance.setText(distance + " km");
                            tvPickAddress.setText(pickAddress);
                            tvDropAddress.setText(dropAddress);
                            tvRideCode.setText(rideCode);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Parses the server format yyyy-MM-dd HH:mm:ss and returns only the date part as dd-MM-yyyy,
     * dropping the time. Input that does not match returns an empty string.
     */
    public String convertDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date newDate = format.parse(date);
            format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            date = format.format(newDate);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return date;
    }

}
