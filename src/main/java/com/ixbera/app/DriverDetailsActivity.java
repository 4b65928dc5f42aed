/*
 * Shows one driver's profile and vehicle, fetched from the server by user id, and runs in one of
 * two modes chosen by the boolean "Request" extra. In request mode it carries booking data
 * (vehicle, pickup, drop, home, tariff and a driver list). The request button either goes straight
 * to fare estimation or first fetches discount codes for the drop point and lets the user pick one
 * in a dialog, and both routes hand off through callEstimate. In the other mode it shows the
 * mobile number, the last update time and a trip history button. The call icons start either a
 * QuickBlox audio or video call or a normal phone call, depending on Services.QB_CALL. Mobile_No
 * is shared state: the details response fills it and the call and dial handlers read it.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Adapters.CodeAdapter;
import com.ixbera.app.DataUtils.CodeUtils;
import com.ixbera.app.DataUtils.DriverVehicleUtils;
import com.ixbera.app.Helpers.CustomRatingBar;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverDetailsActivity extends AppCompatActivity {

    ImageView ivUser, ivVehicle, ivCall, ivCall1, ivVehicleType;
    TextView tvName, tvRate, tvInfo, tvMobile, tvVehicle, tvVehicleType, tvUpdateDate;
    CustomRatingBar customRating;
    Button btnTrip;

    /**
     * Set only in request mode, from the "Driver_Id" extra, and passed on unchanged to the
     * estimation screen; in the other mode it stays null.
     */
    ArrayList<DriverVehicleUtils> mainDriverArray;

    /**
     * Set only in request mode. A null Drop_Location means no destination was chosen, which skips
     * the discount lookup.
     */
    LatLng Pick_Location, Drop_Location;

    /**
     * Starts empty so the call handlers and the dial check have a value before the details
     * response arrives; the response then overwrites it.
     */
    String Mobile_No = "";
    /**
     * Driver_Id comes from the first driver in the list in request mode, or from a plain string
     * extra otherwise; the other three ids are only set in request mode.
     */
    String Driver_Id, Vehicle_Id, Home_Id, Tariff_Id;

    //Quickblox
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_details);

        // True selects request mode; a missing extra defaults to the profile and call mode.
        boolean mIntent = getIntent().getBooleanExtra("Request", false);

        /*
         *
         *   Mapping
         */
        tvMobile = findViewById(R.id.tvMobile);
        tvUpdateDate = findViewById(R.id.tvUpdateDate);
        btnTrip = findViewById(R.id.btnTrip);

        /*
         *
         *   Initialisation
         */
        if (mIntent) {

            Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
            Pick_Location = getIntent().getParcelableExtra("Pick_Location");
            Drop_Location = getIntent().getParcelableExtra("Drop_Location");
            Home_Id = getIntent().getStringExtra("Home_Id");
            Tariff_Id = getIntent().getStringExtra("Tariff_Id");

            // The same "Driver_Id" key carries a parcelable list here but a plain string in the
            // other mode, so the sender must match the mode it sets.
            mainDriverArray = getIntent().getParcelableArrayListExtra("Driver_Id");

            findViewById(R.id.layoutReq).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutCall).setVisibility(View.GONE);

            // Only the first driver's id is used for the details request and calls; an empty list
            // throws here.
            Driver_Id = mainDriverArray.get(0).getUser_Id();

            tvMobile.setVisibility(View.GONE);
            tvUpdateDate.setVisibility(View.GONE);
            btnTrip.setVisibility(View.GONE);
        } else {
            Driver_Id = getIntent().getStringExtra("Driver_Id");

            findViewById(R.id.layoutReq).setVisibility(View.GONE);
            findViewById(R.id.layoutCall).setVisibility(View.VISIBLE);

            tvMobile.setVisibility(View.VISIBLE);
            tvUpdateDate.setVisibility(View.VISIBLE);
            btnTrip.setVisibility(View.VISIBLE);
        }

        // Drivers viewing this screen keep the display on while it is in front.
        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //init progressDialog
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it blocks input during the QuickBlox user lookup until that lookup's
        // success or error handler dismisses it.
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        ivUser = findViewById(R.id.ivUser);
        ivCall = findViewById(R.id.ivCall);
        ivCall1 = findViewById(R.id.ivCall1);
        tvRate = findViewById(R.id.tvRate);
        tvName = findViewById(R.id.tvName);
        customRating = findViewById(R.id.customRating);
        tvInfo = findViewById(R.id.tvInfo);
        tvVehicle = findViewById(R.id.tvVehicle);
        tvVehicleType = findViewById(R.id.tvVehicleType);
        ivVehicleType = findViewById(R.id.ivVehicleType);
        ivVehicle = findViewById(R.id.ivVehicle);

        findViewById(R.id.btnCancel).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.btnRequest).setOnClickListener(v -> {

            // With no drop location there is nothing to match discounts against, so the estimate
            // opens with an empty code and discount id "0".
            if (Drop_Location == null)
                callEstimate("", "0");
            else
                getDiscountCode();
        });

        // Runs after every view used by the response handler has been looked up, since that
        // handler writes into them.
        getDriverDetails(Driver_Id);

        ivCall.setOnClickListener(v -> {

            String userId = new SharedPrefs(DriverDetailsActivity.this).getUserId();

            // Compares against the logged-in user's id so a user viewing their own profile cannot
            // call themselves.
            if (Driver_Id.equals(userId)) {
                Toast.makeText(this, "You cant call your self", Toast.LENGTH_LONG).show();
            } else {
                // ivCall asks for an audio call and ivCall1 for a video call. The normal-call
                // fallback uses Mobile_No, which is still empty if the details response has not
                // arrived yet.
                if (Services.QB_CALL)
                    startLoadUsers(Driver_Id, false);
                else
                    Services.normalCall(this, Mobile_No);
            }
        });
        // Same checks as ivCall, but passes true so a video session is created.
        ivCall1.setOnClickListener(v -> {
            String userId = new SharedPrefs(DriverDetailsActivity.this).getUserId();

            if (Driver_Id.equals(userId)) {
                Toast.makeText(this, "You cant call your self", Toast.LENGTH_LONG).show();
            } else {
                if (Services.QB_CALL)
                    startLoadUsers(Driver_Id, true);
                else
                    Services.normalCall(this, Mobile_No);
            }
        });

    }

    /**
     * Posts Accesskey and User_Id to DRIVER_DETAILS. Only Status "1" fills the views and installs
     * the listeners that need response data. Any other status, a missing key or bad JSON leaves
     * the screen as laid out, with the exception only printed.
     */
    @SuppressLint("SetTextI18n")
    private void getDriverDetails(final String User_Id) {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", User_Id);

        new AsyncTaskImage(this, Services.DRIVER_DETAILS, hashMap, true, response -> {

            try {
                JSONObject jsonObject = new JSONObject(response);
                String Status = jsonObject.getString("Status");

                if (Status.equals("1")) {

                    JSONObject jsonDriver = jsonObject.getJSONObject("Driver");

                    final String Vehicle_Reg_Number = jsonDriver.getString("Vehicle_Reg_Number");
                    final String Car_Image = jsonDriver.getString("Car_Image");
                    final String Vehicle_Brand = jsonDriver.getString("Vehicle_Brand");
                    final String Brand_Model = jsonDriver.getString("Brand_Model");
                    final String Vehicle_Name = jsonDriver.getString("Vehicle_Name");
                    final String Vehicle_Icon = jsonDriver.getString("Vehicle_Icon");

                    final String Rate = jsonDriver.getString("Rate");
                    final String Name = jsonDriver.getString("User_Name");
                    String User_image = jsonDriver.getString("Profile_Image");
                    final String Login_Type = jsonDriver.getString("Login_Type");
                    Mobile_No = jsonDriver.getString("Mobile_No");
                    final String Update = jsonDriver.getString("Last_Update_At");
                    final String Category = jsonDriver.getString("Category");

                    // Images for the "App" login type are stored as names and get the USER_IMAGES
                    // base prefixed; other login types use the value as received.
                    if (Login_Type.equals("App"))
                        User_image = Services.USER_IMAGES + User_image;

                    // The default user drawable shows as a thumbnail while the profile image
                    // loads, and both are cropped to a circle.
                    Glide.with(this).load(User_image).thumbnail(Glide.with(this).load(R.drawable.ic_user_main))
                            .apply(RequestOptions.circleCropTransform()).into(ivUser);

                    Glide.with(this).load(Services.DRIVER_VEHICLE_IMAGES + Car_Image).into(ivVehicle);
                    Glide.with(this).load(Services.VEHICLE_IMAGES + Vehicle_Icon).into(ivVehicleType);

                    //Set
                    tvName.setText(Name);
                    tvRate.setText(Rate);
                    // A non-numeric Rate leaves the rating bar unset. The remaining setText calls
                    // and listeners still run.
                    try {
                        // A Rate of "4.5", for example, sets the bar to 4.5.
                        customRating.setScore(Float.parseFloat(Rate));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    tvVehicle.setText(Vehicle_Reg_Number);
                    // For example, model "X1" and brand "Y" show as "X1-Y".
                    tvInfo.setText(Brand_Model + "-" + Vehicle_Brand);
                    tvVehicleType.setText(Vehicle_Name);
                    tvMobile.setText(Mobile_No);
                    tvUpdateDate.setText("Last Updated At\n " + Update + " ");

                    // Set inside the response so Category is known; User_Id is the id this request
                    // was made for.
                    btnTrip.setOnClickListener(v -> {

                        Intent intent = new Intent(this, TripHistoryActivity.class);
                        intent.putExtra("Book_Later", false);
                        intent.putExtra("Driver_Id", User_Id);
                        intent.putExtra("Category", Category);
                        startActivity(intent);
                    });

                    // User_image is reassigned above, so an effectively final copy is needed for
                    // the lambda below.
                    String finalUser_image = User_image;
                    tvMobile.setOnClickListener(v -> {

                        PermissionCheck permissionCheck = new PermissionCheck(this, "CALL");

                        // The dialer only opens once the CALL permission check passes. ACTION_DIAL
                        // prefills the number rather than placing the call.
                        if (permissionCheck.checkPermission()) {

                            if (Mobile_No.equals(""))
                                Toast.makeText(this, "Mobile number not available", Toast.LENGTH_LONG).show();
                            else {
                                final Intent mobIntent = new Intent(Intent.ACTION_DIAL);
                                mobIntent.setData(Uri.parse("tel:" + Mobile_No));

                                try {
                                    // If no activity can handle the dial intent, the exception is
                                    // caught and a toast is shown instead of crashing.
                                    startActivity(mobIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(this, "Please provide permission", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    ivUser.setOnClickListener(v -> {

                        Intent intent = new Intent(this, ImageShowActivity.class);
                        intent.putExtra("Url", finalUser_image);
                        startActivity(intent);
                    });
                    ivVehicle.setOnClickListener(v -> {
                        Intent intent = new Intent(this, ImageShowActivity.class);
                        // Uses the same base URL and file name as the image loaded into ivVehicle
                        // above.
                        intent.putExtra("Url", Services.DRIVER_VEHICLE_IMAGES + Car_Image);
                        startActivity(intent);
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    //Discount Code
    public void getDiscountCode() {

        // Posts vehicle, user and drop coordinates to DISCOUNT_CODE and turns each returned entry
        // into a CodeUtils. No codes goes straight to the estimate, and any codes open the picker
        // dialog. A parse error only prints, leaving the user on this screen with no next step.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Vehicle_Id", Vehicle_Id);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());

        // A null drop location is sent as empty coordinate strings.
        if (Drop_Location == null) {
            hashMap.put("Drop_Latitude", "");
            hashMap.put("Drop_Longitude", "");
        } else {
            hashMap.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            hashMap.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        }

        // Logs the full request map, including the access key, at error level.
        Log.e("res_discount", hashMap.toString());

        new AsyncTaskImage(this, Services.DISCOUNT_CODE, hashMap, true, response -> {

            try {

                Log.e("res_discount", response);
                JSONObject jsonObject = new JSONObject(response);

                JSONArray jsonArray = jsonObject.getJSONArray("Discount_Code");

                ArrayList<CodeUtils> mainArray = new ArrayList<>();

                // Every entry must carry all seven keys; getString throws on a missing one, which
                // aborts the whole list and skips both outcomes below.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObjectChild = jsonArray.getJSONObject(i);

                    String Discount_Latitude = jsonObjectChild.getString("Discount_Latitude");
                    String Discount_Longitude = jsonObjectChild.getString("Discount_Longitude");
                    String Discount_Address = jsonObjectChild.getString("Discount_Address");
                    String Discount_Description = jsonObjectChild.getString("Discount_Description");
                    String Code = jsonObjectChild.getString("Code");
                    String Dis_Amount = jsonObjectChild.getString("Dis_Amount");
                    String Discount_Id = jsonObjectChild.getString("Discount_Id");

                    final CodeUtils codeUtils = new CodeUtils();

                    codeUtils.setCode(Code);
                    codeUtils.setDiscount_Latitude(Discount_Latitude);
                    codeUtils.setDiscount_Longitude(Discount_Longitude);
                    codeUtils.setDiscount_Address(Discount_Address);
                    codeUtils.setDiscount_Description(Discount_Description);
                    codeUtils.setDis_Amount(Dis_Amount);
                    codeUtils.setDiscount_Id(Discount_Id);

                    mainArray.add(codeUtils);
                }

                // An empty array means no discounts apply, so the estimate opens with empty code
                // and id "0".
                if (mainArray.size() == 0)
                    callEstimate("", "0");
                else
                    showCode(mainArray);


            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Shows the codes in a list dialog that cannot be dismissed by back or outside taps. The user
     * must either pick a code or press close, and both paths dismiss the dialog and then call
     * callEstimate.
     */
    @SuppressLint("SetTextI18n")
    private void showCode(final ArrayList<CodeUtils> mainArray) {

        LayoutInflater layoutInflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        final View popupView = layoutInflater.inflate(R.layout.popup_code, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the popup layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(popupView);

        TextView tvCodeTitle = popupView.findViewById(R.id.tvCodeTitle);

        RecyclerView rvCode = popupView.findViewById(R.id.rvCode);

        rvCode.setHasFixedSize(true);
        rvCode.setLayoutManager(new LinearLayoutManager(this));
        CodeAdapter codeAdapter = new CodeAdapter(this, mainArray);
        rvCode.setAdapter(codeAdapter);

        // The position indexes the same mainArray given to the adapter, so the tapped row's code
        // and id go to the estimate.
        codeAdapter.setListener(position -> {

            dialog.dismiss();

            String Discount_Id = mainArray.get(position).getDiscount_Id();
            callEstimate(mainArray.get(position).getCode(), Discount_Id);
        });

        // Closing means no discount: empty code and id "0".
        popupView.findViewById(R.id.ivClose).setOnClickListener(v -> {
            dialog.dismiss();
            callEstimate("", "0");
        });

        tvCodeTitle.setText("\"Congratulations. You are entitled for below discounts based on your Destination. Pls select suitable to apply Discount.\"");

        dialog.show();
    }

    /**
     * Forwards every booking field plus the chosen discount. Drop_Location may be null, and
     * Drop_Address and "IB" are always "" and "0" from here.
     */
    private void callEstimate(String Discount_Code, String Discount_Id) {
        Intent intent = new Intent(this, EstimationTaxiActivity.class);
        intent.putExtra("Vehicle_Id", Vehicle_Id);
        intent.putExtra("Pick_Location", Pick_Location);
        intent.putExtra("Drop_Location", Drop_Location);
        intent.putParcelableArrayListExtra("Driver_Id", mainDriverArray);
        intent.putExtra("Home_Id", Home_Id);
        intent.putExtra("Tariff_Id", Tariff_Id);
        intent.putExtra("Drop_Address", "");
        intent.putExtra("Discount_Code", Discount_Code);
        intent.putExtra("Discount_Id", Discount_Id);
        intent.putExtra("IB", "0");
        startActivity(intent);
    }

    //Quickblox Connection
    private void startLoadUsers(final String Id, final boolean video) {

        // Looks up the QuickBlox user whose login equals the driver's id; the progress dialog
        // stays up until one of the callbacks dismisses it.
        if (progressDialog != null) {
            progressDialog.show();
        }

        QBUsers.getUserByLogin(Id).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Stored data is cleared before the found user is saved; startCall later builds
                // its opponent list from sharedPrefs.getAllUsers().
                new SharedPrefs(DriverDetailsActivity.this).clearDB();
                new SharedPrefs(DriverDetailsActivity.this).saveUser(qbUser);

                if (qbUser != null) {
                    if (video) {
                        // When chat is not logged in, isLoggedInChat starts a re-login and returns
                        // false, so no call starts and the user must tap again. The permission
                        // check runs either way, and the two branches differ only in the video
                        // flag.
                        if (isLoggedInChat()) {
                            startCall(true, Id);
                        }
                        new PermissionCheck(DriverDetailsActivity.this, "ALL");
                    } else {
                        if (isLoggedInChat()) {
                            startCall(false, Id);
                        }
                        new PermissionCheck(DriverDetailsActivity.this, "ALL");
                    }
                } else
                    Toast.makeText(DriverDetailsActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(QBResponseException e) {
                // On failure the dialog is dismissed and the error message is shown; nothing is
                // saved.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(DriverDetailsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    //PushNotification

    private void sendPush(String User_Id) {

        // Asks the server to notify the callee, sending the driver's id and the caller's id; the
        // response is only logged.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", User_Id);
        hashMap.put("Login_User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.SEND_PUSH, hashMap, true, response -> {
            try {
                Log.e("res_Push", response + "_");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    //Call
    private boolean isLoggedInChat() {
        // Besides reporting the state, a false result also triggers tryReLoginToChat as a side
        // effect.
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(DriverDetailsActivity.this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    private void startCall(boolean isVideoCall, String Id) {
        Log.d("Main", "startCall()");

        SharedPrefs sharedPrefs = new SharedPrefs(this);

        // The opponent ids come from the users stored in SharedPrefs.
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(sharedPrefs.getAllUsers());
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall ?
                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(this);

        // The new session is registered with WebRtcSessionManager and the push is sent before
        // CallActivity starts.
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsIds, conferenceType);

        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        sendPush(Id);

        CallActivity.start(DriverDetailsActivity.this, false);
        Log.d("Main", "conferenceType = " + conferenceType);
    }

    private void tryReLoginToChat() {
        SharedPrefs sharedPrefs = new SharedPrefs(this);
        // Re-login only happens when a QuickBlox user is stored; otherwise nothing is done and the
        // toast is the only feedback.
        if (sharedPrefs.hasQbUser()) {
            QBUser qbUser = sharedPrefs.getQbUser();
            CallService.start(this, qbUser);
        }
    }

    private ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        // An empty collection yields an empty id list; otherwise each user's QuickBlox id is added
        // in iteration order.
        if (!selectedUsers.isEmpty()) {
            for (QBUser user : selectedUsers) {
                opponentsIds.add(user.getId());
            }
        }
        return opponentsIds;
    }
}
