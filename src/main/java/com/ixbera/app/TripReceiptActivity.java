/*
 * Shows the receipt for one finished trip and lets the user have it emailed. onCreate reads
 * Ride_Id and Open_Type from the intent, binds the views and hides the waiting rows for
 * Share_Meter trips. It then calls getRequests, whose callback fills every field from the server's
 * Requests object. Waiting and discount values come from the server only for the Ride type, and
 * other types show fixed placeholders. The email prompt posts the same ride id and type, together
 * with an address, to a separate endpoint.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class TripReceiptActivity extends AppCompatActivity {

    TextView tvCustomerName, tvDate, tvRefNo;
    TextView tvDriverName, tvVehicleType, tvVehicleNumber;
    TextView tvPickAddress, tvPickTime;
    TextView tvDropAddress, tvDropTime;
    TextView tvDistance, tvDistanceCharge;
    TextView tvWaitingTime, tvWaitingCharge;
    TextView tvTotal, tvPaymentCardNo;
    TextView tvCloseReceipt;
    TextView tvPrice, tvDiscountPrice;
    ImageView ivBack;
    ImageView ivDriverProfile;
    /**
     * Both come from intent extras and are resent unchanged to both endpoints. Open_Type is used
     * with equals, so it must be present or onCreate throws.
     */
    String Ride_Id, Open_Type;
    /**
     * layoutWait and layoutWait1 hold the waiting rows; layoutEmailReceipt opens the email prompt.
     */
    LinearLayout layoutEmailReceipt, layoutWait, layoutWait1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_receipt);

        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Open_Type = getIntent().getStringExtra("Open_Type");

        ivBack = findViewById(R.id.ivBack);
        tvCustomerName = findViewById(R.id.tvCustomerName);
        tvPrice = findViewById(R.id.tvPrice);
        tvDate = findViewById(R.id.tvDate);
        tvRefNo = findViewById(R.id.tvRefNo);
        tvDriverName = findViewById(R.id.tvDriverName);
        tvVehicleType = findViewById(R.id.tvVehicleType);
        tvVehicleNumber = findViewById(R.id.tvVehicleNumber);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvPickTime = findViewById(R.id.tvPickTime);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvDropTime = findViewById(R.id.tvDropTime);
        tvTotal = findViewById(R.id.tvTotal);
        tvPaymentCardNo = findViewById(R.id.tvPaymentCardNo);
        tvDistance = findViewById(R.id.tvDistance);
        tvDistanceCharge = findViewById(R.id.tvDistanceCharge);
        tvWaitingTime = findViewById(R.id.tvWaitingTime);
        tvWaitingCharge = findViewById(R.id.tvWaitingCharge);
        tvDiscountPrice = findViewById(R.id.tvDiscountPrice);
        tvCloseReceipt = findViewById(R.id.tvCloseReceipt);
        ivDriverProfile = findViewById(R.id.ivDriverProfile);
        layoutEmailReceipt = findViewById(R.id.layoutEmailReceipt);
        layoutWait = findViewById(R.id.layoutWait);
        layoutWait1 = findViewById(R.id.layoutWait1);

        // Any Open_Type other than Share_Meter keeps the waiting rows visible, including types
        // that later show the fixed 00:00:00 values.
        layoutWait.setVisibility(Open_Type.equals("Share_Meter") ? View.GONE : View.VISIBLE);
        layoutWait1.setVisibility(Open_Type.equals("Share_Meter") ? View.GONE : View.VISIBLE);

        // The back icon and the close text both act like the system back press.
        ivBack.setOnClickListener(v -> {
            onBackPressed();
        });

        layoutEmailReceipt.setOnClickListener(v -> showInfo());

        tvCloseReceipt.setOnClickListener(v -> {
            onBackPressed();
        });

        // Every field keeps its layout default until the request answers.
        getRequests();

    }

    /**
     * The prompt cannot be closed with back or an outside tap, so it only closes through Submit
     * with a non-blank address.
     */
    private void showInfo() {
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.popup_email_receipt, null);
        final Dialog popUp = new Dialog(TripReceiptActivity.this);
        popUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        popUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popUp.setCancelable(false);
        popUp.setContentView(promptsView);

        final EditText edtEmail = promptsView.findViewById(R.id.edtEmail);
        promptsView.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            String strEmail = edtEmail.getText().toString().trim();
            // Only blank input is rejected; the address format is not checked here.
            if (strEmail.equals("")) {
                Toast.makeText(TripReceiptActivity.this, "Please provide email address", Toast.LENGTH_LONG).show();
            } else {
                popUp.cancel();
                popUp.dismiss();
                // The dialog is closed before the request starts, so it does not stay up while the
                // mail is sent.
                sendRideMail(strEmail);
            }
        });

        popUp.show();
    }


    /**
     * Posts the ride id, type, signed-in user id and address to SEND_RIDE_EMAIL and toasts the
     * server's Message. A reply that fails to parse is dropped silently.
     */
    private void sendRideMail(String strEmail) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Open_Type);
        params.put("User_Id", new SharedPrefs(TripReceiptActivity.this).getUserId());
        params.put("Email_Id", strEmail);

        new AsyncTaskImage(TripReceiptActivity.this, Services.SEND_RIDE_EMAIL, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    Toast.makeText(TripReceiptActivity.this, object.getString("Message"), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        });
    }


    /**
     * Fetches one trip from REQUEST_LIST_SINGLE and fills the receipt from its Requests object.
     */
    private void getRequests() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Open_Type);
        new AsyncTaskImage(TripReceiptActivity.this, Services.REQUEST_LIST_SINGLE, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing Requests object or key throws into the catch below and stops the
                    // remaining setText calls. Views already filled keep their values, and the
                    // rest stay at their defaults.
                    JSONObject Requests = object.getJSONObject("Requests");

                    String Vehicle_Name = Requests.getString("Vehicle_Name");
                    String Pick_Address = Requests.getString("Pick_Address");
                    String Drop_Address = Requests.getString("Drop_Address");
                    String Vehicle_Reg_Number = Requests.getString("Vehicle_Reg_Number");
                    String User_Name = Requests.getString("User_Name");
                    String Start_Time = Requests.getString("Start_Time");
                    String Stop_Time = Requests.getString("Stop_Time");

                    // Only the Ride type reads waiting and discount fields; other types show
                    // 00:00:00, a zero charge and N/A.
                    if (Open_Type.equals("Ride")) {
                        String Waiting_Time = Requests.getString("Waiting_Time");
                        String Waiting_Price = Requests.getString("Waiting_Price");
                        String Discount_Amount_Value = Requests.getString("Discount_Amount_Value");

                        tvWaitingTime.setText(Waiting_Time);
                        tvWaitingCharge.setText(Services.CURRENCY + " " + Waiting_Price);
                        tvDiscountPrice.setText(Services.CURRENCY + " " + Discount_Amount_Value);

                    } else {
                        tvWaitingTime.setText("00:00:00");
                        tvWaitingCharge.setText(Services.CURRENCY + " 0");
                        tvDiscountPrice.setText("N/A");
                    }

                    String Distance = Requests.getString("Distance");
                    String Distance_Price = Requests.getString("Distance_Price");
                    String Ride_Code = Requests.getString("Ride_Code");
                    String Payment_Type = Requests.getString("Payment_Type");
                    String Grand_Total = Requests.getString("Grand_Total");

                    // The customer name comes from the locally stored profile, not from the reply;
                    // the reply's User_Name is shown as the driver's name below.
                    String Passenger_Name = new SharedPrefs(TripReceiptActivity.this).getUserData("User_Name");

                    tvCustomerName.setText(Passenger_Name);
                    // Start_Time feeds both the receipt date and the pick time; Stop_Time gives
                    // only the drop time.
                    tvDate.setText(convertDate(Start_Time, false));
                    // Grand_Total fills both the header price and the total row.
                    tvPrice.setText(Services.CURRENCY + " " + Grand_Total);
                    tvTotal.setText(Services.CURRENCY + " " + Grand_Total);
                    tvRefNo.setText(getString(R.string.reference_no) + " " + Ride_Code);
                    tvDriverName.setText(User_Name);
                    tvVehicleType.setText(Vehicle_Name);
                    tvVehicleNumber.setText(Vehicle_Reg_Number);
                    tvPickAddress.setText(Pick_Address);
                    tvDropAddress.setText(Drop_Address);
                    // The payment line shows the Payment_Type text as sent, after a localized
                    // prefix.
                    tvPaymentCardNo.setText(getString(R.string.paid_by) + " " + Payment_Type);
                    tvPickTime.setText(convertDate(Start_Time, true));
                    tvDropTime.setText(convertDate(Stop_Time, true));
                    tvDistance.setText(Distance + " KM");
                    tvDistanceCharge.setText(Services.CURRENCY + " " + Distance_Price);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss timestamp and returns its date as dd-MM-yyyy or its time as
     * HH:mm:ss. For a value whose time part is 08:15:30, time=true gives 08:15:30. A parse failure
     * is printed and returns an empty string, leaving that view blank.
     */
    public String convertDate(String dateStr, boolean time) {
        String convetredDate = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = df.parse(dateStr);
            SimpleDateFormat sdf;
            if (!time)
                sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            else
                sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            convetredDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convetredDate;
    }
}
