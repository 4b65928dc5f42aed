/*
 * Driver profile screen that shows and edits the driver's account fields, identity and licence
 * documents, and the vehicles registered to the driver. All server work goes through
 * AsyncTaskImage calls whose JSON replies carry a "Status" of "1" on success. onCreate wires the
 * views and starts a fixed chain: getVehicleList fills the vehicle-type lists and always calls
 * getUserProfile next, which fills every field and spinner and binds the per-document and
 * per-vehicle click handlers. Edits go out one column at a time through updateProfile for the user
 * or updateDriverVehicle for a vehicle, and each reply updates the matching views in place. Images
 * flow from selectImage through onActivityResult, which maps each request code either to an upload
 * or, for the add-vehicle dialog, to a held File field.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixbera.app.DataUtils.VehicleDataUtils;
import com.ixbera.app.Helpers.BlurBuilder;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity behind the driver profile screen. It holds three switchable panes (profile, documents,
 * vehicle), the spinner data loaded from the server and the files picked for the add-vehicle
 * dialog. The class-wide SuppressLint silences the lint warning on setText calls that build text
 * by concatenation, such as the user id and expiry lines.
 */
@SuppressLint("SetTextI18n")
public class ProfileDriverActivity extends AppCompatActivity {
    LinearLayout layoutPass, layoutAddDriverVehicle;
    Button btnNext, btnBack1, btnBack;
    ImageView ivProfile, ivBackPic, ivBack, ivAdd, ivFinance, ivRewards, ivSubCorporate, ivFleet;
    EditText etName, etEmail, etPassword, etNIC, etMobileNumber, etRefer, etVehicleN, etVehicleB, etBrandModel, etNewPassword, etONIC;
    Spinner spGender, spVehicle, spAcDriverVehicle, spDriverVehicle, spSeats;
    TextView tvSubmitProfile, tvVerify, tvRadius, tvUserId, tvUserName, tvUpdateNic, tvUpdateGender, tvUpdateMobile, tvUpdateEmail,
            tvUpdateName, tvUpdateDocs, tvUpdateVNo, tvUpdateVBrand, tvUpdateBrandMo, tvVerified, tvUpdateVehicleImage, tvUpdateOBJ, tvUpdateBB, tvUpdateBI,
            tvUpdateNICB, tvUpdateNICF, tvUpdateLIF, tvUpdateLIB, tvUpdateHiring, tvUpdateInsurance, tvUpdateRevenue, tvViewVehicleReg, tvViewRevenue, tvViewInsurance, tvUpdateVehicleReg, tvViewVehicleImage, tvUpdateRefer, tvViewOBJ, tvViewBB, tvViewBI, tvViewNICB, tvViewNICF, tvViewLIF, tvViewLIB, tvUpdateSeats, tvUpdateVehicle, tvUpdateONIC, tvUpdateDisk, tvViewDisk;
    CheckBox cbHire;
    /**
     * True while getUserProfile is applying a response. It is reset to true at the start of every
     * load and set false only at the end of a fully parsed one, so the active-vehicle listener can
     * tell a load-time selection from a user pick.
     */
    boolean isFirst = true;
    /**
     * Driver_Vehicle_Id of the vehicle last shown in the vehicle pane, set by the spDriverVehicle
     * listener. onActivityResult uploads vehicle documents against it, so it holds "0" until a
     * vehicle has been selected.
     */
    String Select_Driver_Vehicle_Id = "0";
    /**
     * One entry per item of the profile's Driver_Vehicle array, in server order, so a position in
     * spDriverVehicle indexes straight into this list.
     */
    ArrayList<VehicleDataUtils> driverVehicleList = new ArrayList<>();
    /**
     * Driver_Vehicle_Id values of only the vehicles whose Status is "1". They are in the same
     * order as the names in spAcDriverVehicle, so a spinner position maps directly to an id.
     */
    ArrayList<String> activeDriverVehicles = new ArrayList<>();
    /**
     * vehicleId and vehicleList are parallel lists from the vehicle-type response: index i of each
     * describes the same type. Lookups match a name in vehicleList and read the id at the same
     * index. Both stay null until getVehicleList's response has been parsed that far.
     */
    ArrayList<String> vehicleId;
    ArrayList<String> vehicleList;
    NestedScrollView layoutProfile, layoutDocs, layoutVehicle;

    /**
     * Builds the screen: binds the views, disables the spinners, wires the pane and update
     * buttons, starts the blurred background and the vehicle-list then profile load chain, and
     * loads the four feature buttons. Each update button sends a single column on its own; there
     * is no combined save.
     */
    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);

        // Keeps the display on for as long as this activity's window is visible.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Views are looked up from activity_driver_profile. A missing id leaves its field null,
        // and any later setOnClickListener or setText on that field would then throw.
        ivBack = findViewById(R.id.ivBack);
        ivBackPic = findViewById(R.id.ivBackPic);
        tvUserName = findViewById(R.id.tvUserName);
        tvSubmitProfile = findViewById(R.id.tvSubmitProfile);
        etNIC = findViewById(R.id.etNIC);
        etEmail = findViewById(R.id.etEmail);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etPassword = findViewById(R.id.etPassword);
        etName = findViewById(R.id.etName);
        spGender = findViewById(R.id.spGender);
        ivProfile = findViewById(R.id.ivProfile);
        tvVerify = findViewById(R.id.tvVerify);
        tvRadius = findViewById(R.id.tvRadius);
        tvUserId = findViewById(R.id.tvUserId);
        etNewPassword = findViewById(R.id.etNewPassword);
        layoutPass = findViewById(R.id.layoutPass);
        etRefer = findViewById(R.id.etRefer);

        btnNext = findViewById(R.id.btnNext);
        btnBack1 = findViewById(R.id.btnBack1);
        btnBack = findViewById(R.id.btnBack);

        etONIC = findViewById(R.id.etONIC);

        etVehicleN = findViewById(R.id.etVehicleN);
        etVehicleB = findViewById(R.id.etVehicleB);
        etBrandModel = findViewById(R.id.etBrandModel);
        spVehicle = findViewById(R.id.spVehicle);
        spSeats = findViewById(R.id.spSeats);
        spDriverVehicle = findViewById(R.id.spDriverVehicle);
        spAcDriverVehicle = findViewById(R.id.spAcDriverVehicle);
        tvUpdateSeats = findViewById(R.id.tvUpdateSeats);
        tvUpdateVehicle = findViewById(R.id.tvUpdateVehicle);

        ivAdd = findViewById(R.id.ivAdd);

        tvUpdateDocs = findViewById(R.id.tvUpdateDocs);
        cbHire = findViewById(R.id.cbHire);


        tvUpdateName = findViewById(R.id.tvUpdateName);
        tvUpdateNic = findViewById(R.id.tvUpdateNic);
        tvUpdateEmail = findViewById(R.id.tvUpdateEmail);
        tvUpdateMobile = findViewById(R.id.tvUpdateMobile);
        tvUpdateGender = findViewById(R.id.tvUpdateGender);
        tvUpdateRefer = findViewById(R.id.tvUpdateRefer);

        tvUpdateVNo = findViewById(R.id.tvUpdateVNo);
        tvUpdateVBrand = findViewById(R.id.tvUpdateVBrand);
        tvUpdateBrandMo = findViewById(R.id.tvUpdateBrandMo);
        tvUpdateVehicleImage = findViewById(R.id.tvUpdateVehicleImage);
        tvViewVehicleImage = findViewById(R.id.tvViewVehicleImage);
        tvUpdateRevenue = findViewById(R.id.tvUpdateRevenue);
        tvViewRevenue = findViewById(R.id.tvViewRevenue);
        tvUpdateVehicleReg = findViewById(R.id.tvUpdateVehicleReg);
        tvViewVehicleReg = findViewById(R.id.tvViewVehicleReg);
        tvViewInsurance = findViewById(R.id.tvViewInsurance);
        tvUpdateInsurance = findViewById(R.id.tvUpdateInsurance);
        tvUpdateHiring = findViewById(R.id.tvUpdateHiring);
        tvVerified = findViewById(R.id.tvVerified);

        tvUpdateNICF = findViewById(R.id.tvUpdateNICF);
        tvUpdateNICB = findViewById(R.id.tvUpdateNICB);
        tvUpdateLIF = findViewById(R.id.tvUpdateLIF);
        tvUpdateLIB = findViewById(R.id.tvUpdateLIB);
        tvUpdateBB = findViewById(R.id.tvUpdateBB);
        tvUpdateBI = findViewById(R.id.tvUpdateBI);
        tvUpdateOBJ = findViewById(R.id.tvUpdateOBJ);

        tvViewNICF = findViewById(R.id.tvViewNICF);
        tvViewNICB = findViewById(R.id.tvViewNICB);
        tvViewBI = findViewById(R.id.tvViewBI);
        tvViewOBJ = findViewById(R.id.tvViewOBJ);
        tvViewBB = findViewById(R.id.tvViewBB);
        tvViewLIF = findViewById(R.id.tvViewLIF);
        tvViewLIB = findViewById(R.id.tvViewLIB);

        layoutAddDriverVehicle = findViewById(R.id.layoutAddDriverVehicle);
        tvUpdateONIC = findViewById(R.id.tvUpdateONIC);
        layoutProfile = findViewById(R.id.layoutProfile);
        layoutDocs = findViewById(R.id.layoutDocs);
        layoutVehicle = findViewById(R.id.layoutVehicle);

        ivFinance = findViewById(R.id.ivFinance);
        ivRewards = findViewById(R.id.ivRewards);
        ivSubCorporate = findViewById(R.id.ivSubCorporate);
        ivFleet = findViewById(R.id.ivFleet);
        tvUpdateDisk = findViewById(R.id.tvUpdateDisk);
        tvViewDisk = findViewById(R.id.tvViewDisk);


        // All four spinners start disabled, and no code in this class enables them again. Their
        // values come only from setSelection calls during the profile load, while the update
        // buttons still read whatever item is selected.
        spAcDriverVehicle.setEnabled(false);
        spDriverVehicle.setEnabled(false);
        spSeats.setEnabled(false);
        spVehicle.setEnabled(false);


        // The pane buttons call setLayouts: btnBack selects the profile pane, btnNext the vehicle
        // pane and btnBack1 the documents pane. tvUpdateDocs below also opens the documents pane.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLayouts("Profile");
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLayouts("Vehicle");
            }
        });
        btnBack1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLayouts("Docs");
            }
        });
        tvUpdateDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLayouts("Docs");
            }
        });
        // etNIC is filled from the profile's Company_Name in getUserProfile, so its text is sent
        // back under that column. Unlike the mobile number, an empty value is not rejected here.
        tvUpdateNic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Company_Name = etNIC.getText().toString().trim();
                updateProfile("Company_Name", Company_Name, null);
            }
        });
        tvUpdateMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Mobile_No = etMobileNumber.getText().toString().trim();
                // trim() turns a whitespace-only entry into "", so it is caught here and no
                // request is made.
                if (Mobile_No.equals("")) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
                } else {
                    // A successful Mobile_No update may answer with Is_Verified "0" and an
                    // OTP_Number, which updateProfile turns into the OTP popup for this number.
                    updateProfile("Mobile_No", Mobile_No, null);
                }
            }
        });
        tvUpdateGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the selected label as is, "Male" or "Female", which getUserProfile maps
                // back to positions 0 and 1.
                String Gender = spGender.getSelectedItem().toString();
                updateProfile("Gender", Gender, null);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Gender choices are in a fixed order; getUserProfile relies on "Male" being at index 0
        // and "Female" at index 1.
        ArrayList<String> Data = new ArrayList<>();
        Data.add("Male");
        Data.add("Female");
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, R.layout.sp_item, Data);
        spGender.setAdapter(arrayAdapter);

        try {
            // Loads the menu background and replaces it with a blurred copy. onResourceReady
            // returns true, which tells Glide the callback has handled the result, so only the
            // blurred bitmap set there reaches ivBackPic. onLoadFailed returns false, so Glide's
            // own failure handling still runs.
            Glide.with(this).load(R.drawable.menu_back).thumbnail(Glide.with(this).load(R.drawable.menu_back)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // The cast expects the drawable resource to arrive as a BitmapDrawable;
                    // BlurBuilder receives its bitmap and returns the blurred one.
                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                    Bitmap bitmapBlur = BlurBuilder.blur(ProfileDriverActivity.this, bitmap);
                    ivBackPic.setImageBitmap(bitmapBlur);
                    return true;
                }

            }).into(ivBackPic);
        } catch (Exception e) {
            // Only exceptions thrown while building the request are caught here; the listener
            // callbacks run later, outside this try.
            e.printStackTrace();
        }
        // Starts the load chain. The vehicle-type list comes first and its callback always calls
        // getUserProfile, so vehicleId and vehicleList are filled before the profile's vehicles
        // are matched against them.
        getVehicleList();
        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the main-photo request code, so onActivityResult shows the result in
                // ivProfile and uploads it as Profile_Image.
                selectImage(REQUEST_GALLERY_MAIN);
            }
        });
        tvSubmitProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed before the empty checks, so whitespace-only entries
                // count as missing and no request is sent. The old password is checked first, so
                // its message wins when both are empty.
                final String old_password = etPassword.getText().toString().trim();
                final String new_password = etNewPassword.getText().toString().trim();
                if (old_password.equals("")) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide old password", Toast.LENGTH_LONG).show();
                } else if (new_password.equals("")) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide new password", Toast.LENGTH_LONG).show();
                } else {
                    updatePass(old_password, new_password);
                }
            }
        });

        // Opens the add-vehicle dialog. Its picked files are held in the VehicleImage,
        // VehicleCerti, RevenueLicence and InsuranceCerti fields until submit.
        layoutAddDriverVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDriverVehicle();
            }
        });
        // The profile pane is shown first; the documents and vehicle panes start hidden.
        setLayouts("Profile");

        // Each of the four Show keys read from SharedPrefs page 1 holds an image file name. It is
        // appended to Services.SETTINGS_IMAGES to form the button image URL, and the logo drawable
        // is shown as a thumbnail while that loads. Whether each button is visible is decided
        // later by the flags in the profile response.
        String Finance_Button_Show = new SharedPrefs(this).getDataPage1("Finance_Button_Show");
        String Fleet_Button_Show = new SharedPrefs(this).getDataPage1("Fleet_Button_Show");
        String Sub_Corporate_Button_Show = new SharedPrefs(this).getDataPage1("Sub_Corporate_Button_Show");
        String Reward_Button_Show = new SharedPrefs(this).getDataPage1("Reward_Button_Show");

        Glide.with(this).load(Services.SETTINGS_IMAGES + Finance_Button_Show).thumbnail(Glide.with(this).load(R.drawable.logo)).into(this.ivFinance);
        Glide.with(this).load(Services.SETTINGS_IMAGES + Reward_Button_Show).thumbnail(Glide.with(this).load(R.drawable.logo)).into(this.ivRewards);
        Glide.with(this).load(Services.SETTINGS_IMAGES + Sub_Corporate_Button_Show).thumbnail(Glide.with(this).load(R.drawable.logo)).into(this.ivSubCorporate);
        Glide.with(this).load(Services.SETTINGS_IMAGES + Fleet_Button_Show).thumbnail(Glide.with(this).load(R.drawable.logo)).into(this.ivFleet);

        // The finance and rewards buttons open the same FinanceHistoryActivity and differ only in
        // the isFinance extra, which is true here and false for rewards.
        this.ivFinance.setOnClickListener(view -> {
            Intent intent12 = new Intent(this, FinanceHistoryActivity.class);
            intent12.putExtra("isFinance", true);
            startActivity(intent12);
        });

        this.ivRewards.setOnClickListener(view -> {
            Intent intent12 = new Intent(this, FinanceHistoryActivity.class);
            intent12.putExtra("isFinance", false);
            startActivity(intent12);
        });

        this.ivSubCorporate.setOnClickListener(view -> startActivity(new Intent(this, CoUsersActivity.class)));

        this.ivFleet.setOnClickListener(view -> startActivity(new Intent(this, FleetActivity.class)));
    }

    /**
     * Shows exactly one of the three NestedScrollView panes and hides the other two. The argument
     * must be "Profile", "Docs" or "Vehicle"; any other string matches no case and leaves all
     * three visibilities unchanged.
     */
    private void setLayouts(String temp) {

        switch (temp) {
            case "Profile":
                layoutProfile.setVisibility(View.VISIBLE);
                layoutDocs.setVisibility(View.GONE);
                layoutVehicle.setVisibility(View.GONE);

                break;
            case "Docs":
                layoutProfile.setVisibility(View.GONE);
                layoutDocs.setVisibility(View.VISIBLE);
                layoutVehicle.setVisibility(View.GONE);

                break;
            case "Vehicle":
                layoutProfile.setVisibility(View.GONE);
                layoutDocs.setVisibility(View.GONE);
                layoutVehicle.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fetches the vehicle types and fills spVehicle with their names. The callback rebuilds
     * vehicleId and vehicleList from scratch on each response, then hands over to getUserProfile.
     */
    public void getVehicleList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Name", "");
        new AsyncTaskImage(this, Services.VEHICLE_LIST, params, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    // Expects a "Vehicles" array of objects carrying Vehicle_Id and Vehicle_Name.
                    // A non-JSON body or a missing key jumps to the catch. spVehicle then keeps
                    // its old adapter, and the lists hold whatever was added before the failure,
                    // or stay as before if the failure came before they were recreated.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("Vehicles");
                    vehicleList = new ArrayList<>();
                    vehicleId = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        String Vehicle_Id = jsonObject1.getString("Vehicle_Id");
                        String Vehicle_Name = jsonObject1.getString("Vehicle_Name");
                        vehicleId.add(Vehicle_Id);
                        vehicleList.add(Vehicle_Name);
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(ProfileDriverActivity.this, R.layout.sp_item, vehicleList);
                    spVehicle.setAdapter(arrayAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ArrayList<String> Seats = new ArrayList<>();
                    // Seat choices are the strings "1" to "30", so position p holds p + 1 seats.
                    // The vehicle pane relies on this when it selects index Seats - 1.
                    for (int j = 1; j <= 30; j++) {
                        Seats.add(String.valueOf(j));
                    }
                    ArrayAdapter arrayAdapter1 = new ArrayAdapter<String>(ProfileDriverActivity.this, R.layout.sp_item, Seats);
                    spSeats.setAdapter(arrayAdapter1);
                    getUserProfile();
                }
            }
        });
    }

    /**
     * Loads the driver's profile and vehicles and rebuilds the whole screen from the response. It
     * runs after the vehicle-type list and again after a vehicle is added. Every document and
     * vehicle click handler is rebound here, each capturing the file name or id from this
     * response, so the handlers always refer to the latest load.
     */
    public void getUserProfile() {
        // Set before the request, so selections made while the response is being applied are
        // ignored by the active-vehicle listener.
        isFirst = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.PROFILE_DRIVER, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            Log.e("data_Profile", response+"_");
                            JSONObject jsonObject = new JSONObject(response);
                            String Status = jsonObject.getString("Status");
                            // Any Status other than "1" leaves the screen as it was, and no
                            // message is shown.
                            if (Status.equals("1")) {
                                // Every key read below with getString must be present in User. If
                                // one is missing, the update stops there and the remaining views
                                // keep their earlier content.
                                JSONObject jsonObject1 = jsonObject.getJSONObject("User");
                                String User_Name = jsonObject1.getString("User_Name");
                                String Email_Id = jsonObject1.getString("Email_Id");
                                final String Mobile_No = jsonObject1.getString("Mobile_No");
                                String Gender = jsonObject1.getString("Gender");
                                String Profile_Image = jsonObject1.getString("Profile_Image");
                                String Login_Type = jsonObject1.getString("Login_Type");
                                String Is_Verified = jsonObject1.getString("Is_Verified");
                                String Subscription_Expiry = jsonObject1.getString("Subscription_Expiry");
                                String Referred_By = jsonObject1.getString("Referred_By");
                                String Company_Name = jsonObject1.getString("Company_Name");

                                final String _Driver_Vehicle_Id = jsonObject1.getString("_Driver_Vehicle_Id");

                                String National_Identity_Card_Front = jsonObject1.getString("National_Identity_Card_Front");
                                String National_Identity_Card_Back = jsonObject1.getString("National_Identity_Card_Back");
                                String Licence_Front = jsonObject1.getString("Licence_Front");
                                final String Licence_Back = jsonObject1.getString("Licence_Back");
                                String Billing_Proof = jsonObject1.getString("Billing_Proof");
                                String No_Objection_Letter = jsonObject1.getString("No_Objection_Letter");
                                String Bank_Book_Copy = jsonObject1.getString("Bank_Book_Copy");

                                String Owner_NIC = jsonObject1.getString("Owner_NIC");

                                final String Reward_Show = jsonObject1.getString("Reward_Show");
                                final String Finance_Show = jsonObject1.getString("Finance_Show");
                                final String Sub_Corporate_Show = jsonObject1.getString("Sub_Corporate_Show");
                                final String Fleet_Show = jsonObject1.getString("Fleet_Show");

                                // Each flag hides its button with INVISIBLE rather than GONE, so
                                // the button keeps its space in the layout. Only the exact string
                                // "1" shows it.
                                ivRewards.setVisibility(Reward_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);
                                ivFinance.setVisibility(Finance_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);
                                ivSubCorporate.setVisibility(Sub_Corporate_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);
                                ivFleet.setVisibility(Fleet_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);

                                // Owner_NIC can be set only once from this screen. An empty stored
                                // value leaves the field editable and shows its update button; a
                                // stored value fills and locks the field and hides the button.
                                tvUpdateONIC.setVisibility(Owner_NIC.equals("") ? View.VISIBLE : View.GONE);
                                etONIC.setText(Owner_NIC);
                                etONIC.setEnabled(Owner_NIC.equals(""));

                                // The update button sends the field's current text, not the loaded
                                // value; the inner Owner_NIC variable shadows the one read from
                                // the response.
                                tvUpdateONIC.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Owner_NIC = etONIC.getText().toString().trim();
                                        updateProfile("Owner_NIC", Owner_NIC, null);
                                    }
                                });

                                // Each document below follows the same rule. An empty stored file
                                // name shows the upload action and hides the view action, and a
                                // non-empty name does the reverse. Upload starts selectImage with
                                // the document's request code; view opens DOCUMENTS_IMAGES plus
                                // the stored name in ImageShowActivity through showZoom.
                                tvUpdateNICF.setVisibility(National_Identity_Card_Front.equals("") ? View.VISIBLE : View.GONE);
                                tvViewNICF.setVisibility(National_Identity_Card_Front.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateNICF.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_IdentityFront);
                                    }
                                });
                                tvViewNICF.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The URL uses the file name captured from this response.
                                        // After a new upload, updateProfile replaces this listener
                                        // with one built from the returned Path.
                                        String Url = Services.DOCUMENTS_IMAGES + National_Identity_Card_Front;
                                        showZoom(Url);
                                    }
                                });
                                tvUpdateNICB.setVisibility(National_Identity_Card_Back.equals("") ? View.VISIBLE : View.GONE);
                                tvViewNICB.setVisibility(National_Identity_Card_Back.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateNICB.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_IdentityBack);
                                    }
                                });
                                tvViewNICB.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Url = Services.DOCUMENTS_IMAGES + National_Identity_Card_Back;
                                        showZoom(Url);
                                    }
                                });
                                tvUpdateBI.setVisibility(Billing_Proof.equals("") ? View.VISIBLE : View.GONE);
                                tvViewBI.setVisibility(Billing_Proof.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateBI.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_BillProof);
                                    }
                                });
                                tvViewBI.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Url = Services.DOCUMENTS_IMAGES + Billing_Proof;
                                        showZoom(Url);
                                    }
                                });
                                tvUpdateOBJ.setVisibility(No_Objection_Letter.equals("") ? View.VISIBLE : View.GONE);
                                tvViewOBJ.setVisibility(No_Objection_Letter.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateOBJ.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_NoObjLetter);
                                    }
                                });
                                tvViewOBJ.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Url = Services.DOCUMENTS_IMAGES + No_Objection_Letter;
                                        showZoom(Url);
                                    }
                                });
                                tvUpdateBB.setVisibility(Bank_Book_Copy.equals("") ? View.VISIBLE : View.GONE);
                                tvViewBB.setVisibility(Bank_Book_Copy.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateBB.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_BankBook);
                                    }
                                });
                                tvViewBB.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Url = Services.DOCUMENTS_IMAGES + Bank_Book_Copy;
                                        showZoom(Url);
                                    }
                                });
                                tvUpdateLIF.setVisibility(Licence_Front.equals("") ? View.VISIBLE : View.GONE);
                                tvViewLIF.setVisibility(Licence_Front.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateLIF.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_LicenseFront);
                                    }
                                });
                                tvViewLIF.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Url = Services.DOCUMENTS_IMAGES + Licence_Front;
                                        showZoom(Url);
                                    }
                                });
                                tvUpdateLIB.setVisibility(Licence_Back.equals("") ? View.VISIBLE : View.GONE);
                                tvViewLIB.setVisibility(Licence_Back.equals("") ? View.GONE : View.VISIBLE);
                                tvUpdateLIB.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectImage(REQUEST_IMAGE_LicenseBack);
                                    }
                                });
                                tvViewLIB.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String Url = Services.DOCUMENTS_IMAGES + Licence_Back;
                                        showZoom(Url);
                                    }
                                });

                                // The password-change section appears only for Login_Type "App";
                                // for any other login type it is removed from the layout.
                                layoutPass.setVisibility(Login_Type.equals("App") ? View.VISIBLE : View.GONE);

                                // The id shown comes from SharedPrefs, not from the response.
                                tvUserId.setText(getString(R.string.user_id) + " " + new SharedPrefs(ProfileDriverActivity.this).getUserId());
                                tvRadius.setText(getString(R.string.sub_expiry) + " " + Subscription_Expiry);
                                // Only the exact value "0" counts as not verified. Any other
                                // value, including an empty one, shows the verified label and the
                                // green background.
                                if (Is_Verified.equals("0")) {
                                    tvVerify.setText(R.string.not_verify);
                                    tvVerify.setBackground(getResources().getDrawable(R.drawable.btn_back_red));
                                } else {
                                    tvVerify.setText(R.string.verify);
                                    tvVerify.setBackground(getResources().getDrawable(R.drawable.btn_back_green));
                                }
                                // A tap acts only while the label's text equals the literal
                                // "Verify", so it depends on the text of whichever string resource
                                // was set above. It uses Mobile_No from this response, so an
                                // edited but unsaved number in etMobileNumber is ignored.
                                // resendOtp is called with no dialog, so it has nothing to close
                                // before opening the OTP popup.
                                tvVerify.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (tvVerify.getText().toString().equals("Verify")) {
                                            if (Mobile_No.equals("")) {
                                                Toast.makeText(ProfileDriverActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
                                            } else {
                                                resendOtp(Mobile_No, null);
                                            }

                                        }
                                    }
                                });

                                etEmail.setText(Email_Id);
                                tvUserName.setText(User_Name);
                                etName.setText(User_Name);
                                // etNIC shows Company_Name, and tvUpdateNic sends it back under
                                // that column.
                                etNIC.setText(Company_Name);
                                etMobileNumber.setText(Mobile_No);
                                etRefer.setText(Referred_By);

                                // Only "Male" selects index 0; any other value, including an empty
                                // one, selects "Female" at index 1.
                                spGender.setSelection(Gender.equals("Male") ? 0 : 1);
                                // For Login_Type "App" the image is a file name under USER_IMAGES;
                                // for other login types Profile_Image is used as a complete URL.
                                // Either way the image is circle-cropped, with the default user
                                // icon as a thumbnail while it loads.
                                String IMAGE = Profile_Image;
                                if (Login_Type.equals("App")) {
                                    IMAGE = Services.USER_IMAGES + Profile_Image;
                                }

                                Glide.with(ProfileDriverActivity.this).load(IMAGE)
                                        .thumbnail(Glide.with(ProfileDriverActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform())
                                        .into(ivProfile);


                                // Rebuilds the vehicle lists from the Driver_Vehicle array. Every
                                // vehicle goes into driverVehicleList and allVehicleNameList, but
                                // only Status "1" vehicles enter activeDriverVehicles and
                                // driverVehicleNameList. Example: vehicles with ids 11 (status 1),
                                // 12 (status 0) and 13 (status 1) give an active spinner of two
                                // entries mapped to ids 11 and 13, while the vehicle spinner lists
                                // all three.
                                JSONArray jsonArray = jsonObject.getJSONArray("Driver_Vehicle");
                                driverVehicleList = new ArrayList<>();
                                activeDriverVehicles = new ArrayList<>();
                                ArrayList<String> driverVehicleNameList = new ArrayList<>();
                                ArrayList<String> allVehicleNameList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                    String Driver_Vehicle_Id = jsonObject2.getString("Driver_Vehicle_Id");
                                    // The type id arrives as _Vehicle_Id and is later matched
                                    // against vehicleId to set the selection of spVehicle.
                                    String Vehicle_Id = jsonObject2.getString("_Vehicle_Id");
                                    String Vehicle_Reg_Number = jsonObject2.getString("Vehicle_Reg_Number");
                                    String Car_Image = jsonObject2.getString("Car_Image");
                                    String Vehicle_Brand = jsonObject2.getString("Vehicle_Brand");
                                    String Brand_Model = jsonObject2.getString("Brand_Model");
                                    String Seats = jsonObject2.getString("Seats");
                                    String Vehicle_Registration_Certificate = jsonObject2.getString("Vehicle_Registration_Certificate");
                                    String Revenue_Licence = jsonObject2.getString("Revenue_Licence");
                                    String Operator_Disk = jsonObject2.getString("Operator_Disk");
                                    String Insurance_Certificate = jsonObject2.getString("Insurance_Certificate");
                                    String Hiring_Insurance = jsonObject2.getString("Hiring_Insurance");
                                    String Vehicle_Status = jsonObject2.getString("Status");

                                    VehicleDataUtils vehicleData = new VehicleDataUtils();
                                    vehicleData.setBrand_Model(Brand_Model);
                                    vehicleData.setDriver_Vehicle_Id(Driver_Vehicle_Id);
                                    vehicleData.setVehicle_Id(Vehicle_Id);
                                    vehicleData.setVehicle_Reg_Number(Vehicle_Reg_Number);
                                    vehicleData.setCar_Image(Car_Image);
                                    vehicleData.setVehicle_Brand(Vehicle_Brand);
                                    vehicleData.setSeats(Seats);
                                    vehicleData.setVehicle_Registration_Certificate(Vehicle_Registration_Certificate);
                                    vehicleData.setRevenue_Licence(Revenue_Licence);
                                    vehicleData.setOperator_Disk(Operator_Disk);
                                    vehicleData.setInsurance_Certificate(Insurance_Certificate);
                                    vehicleData.setHiring_Insurance(Hiring_Insurance);
                                    vehicleData.setVehicle_Data_Status(Vehicle_Status);
                                    driverVehicleList.add(vehicleData);

                                    if (Vehicle_Status.equals("1")) {
                                        activeDriverVehicles.add(Driver_Vehicle_Id);
                                        driverVehicleNameList.add(Vehicle_Reg_Number);
                                    }
                                    allVehicleNameList.add(Vehicle_Reg_Number);

                                }
                                ArrayAdapter arrayAdapter1 = new ArrayAdapter<String>(ProfileDriverActivity.this, R.layout.sp_item, driverVehicleNameList);
                                spAcDriverVehicle.setAdapter(arrayAdapter1);
                                // Selects the active vehicle whose id equals the profile's
                                // _Driver_Vehicle_Id. With active ids 11 and 13 and a current id
                                // of 13, position 1 is selected. If no id matches, the spinner
                                // stays at position 0; if several matched, the last one would win.
                                for (int m = 0; m < activeDriverVehicles.size(); m++) {
                                    if (activeDriverVehicles.get(m).equals(_Driver_Vehicle_Id)) {
                                        spAcDriverVehicle.setSelection(m);
                                    }
                                }
                                spAcDriverVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Ignore the selection made while the profile is being loaded
                                        if (!isFirst) {
                                            // Writes the chosen active vehicle's Driver_Vehicle_Id
                                            // to the user's profile. The position indexes
                                            // activeDriverVehicles because the spinner's names
                                            // were built in the same order.
                                            updateProfile("Driver_Vehicle_Id", activeDriverVehicles.get(position), null);
                                        }

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // Lists every vehicle by registration number, so a position here
                                // indexes driverVehicleList directly.
                                ArrayAdapter arrayAdapter2 = new ArrayAdapter<String>(ProfileDriverActivity.this, R.layout.sp_item, allVehicleNameList);
                                spDriverVehicle.setAdapter(arrayAdapter2);
                                // Fills the vehicle pane from the chosen vehicle and rebinds all
                                // of its update and view handlers to that vehicle's
                                // Driver_Vehicle_Id. A Spinner reports its initial selection once
                                // the new adapter is laid out, so the pane shows the first vehicle
                                // without a user tap.
                                spDriverVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        final String Driver_Vehicle_Id = driverVehicleList.get(position).getDriver_Vehicle_Id();
                                        String Vehicle_Id = driverVehicleList.get(position).getVehicle_Id();
                                        String Vehicle_Reg_Number = driverVehicleList.get(position).getVehicle_Reg_Number();
                                        String Car_Image = driverVehicleList.get(position).getCar_Image();
                                        String Vehicle_Brand = driverVehicleList.get(position).getVehicle_Brand();
                                        String Brand_Model = driverVehicleList.get(position).getBrand_Model();
                                        String Seats = driverVehicleList.get(position).getSeats();
                                        // An empty seat count is treated as "0", so the seat
                                        // selection below never parses an empty string.
                                        if (Seats.equals("")) {
                                            Seats = "0";
                                        }
                                        final String Vehicle_Registration_Certificate = driverVehicleList.get(position).getVehicle_Registration_Certificate();
                                        final String Revenue_Licence = driverVehicleList.get(position).getRevenue_Licence();
                                        final String Operator_Disk = driverVehicleList.get(position).getOperator_Disk();
                                        final String Insurance_Certificate = driverVehicleList.get(position).getInsurance_Certificate();
                                        String Hiring_Insurance = driverVehicleList.get(position).getHiring_Insurance();
                                        String Vehicle_Data_Status = driverVehicleList.get(position).getVehicle_Data_Status();

                                        // Remembered for onActivityResult, which uploads vehicle
                                        // documents against this id. The click handlers below
                                        // capture their own final copy instead.
                                        Select_Driver_Vehicle_Id = Driver_Vehicle_Id;

                                        etVehicleN.setText(Vehicle_Reg_Number);
                                        // Text fields follow a set-once rule. An empty stored
                                        // value leaves the field editable and shows its update
                                        // button; a stored value locks the field and hides the
                                        // button. updateDriverVehicle locks the field after a
                                        // successful update.
                                        tvUpdateVNo.setVisibility(Vehicle_Reg_Number.equals("") ? View.VISIBLE : View.GONE);
                                        etVehicleN.setEnabled(Vehicle_Reg_Number.equals(""));
                                        tvUpdateVNo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Empty text is rejected locally with a toast.
                                                // Otherwise only this one column is sent, for the
                                                // vehicle captured when it was selected.
                                                String Driver_Vehicle_Number = etVehicleN.getText().toString().trim();
                                                if (Driver_Vehicle_Number.equals("")) {
                                                    Toast.makeText(ProfileDriverActivity.this, "Please provide vehicle register number", Toast.LENGTH_LONG).show();
                                                } else {
                                                    updateDriverVehicle("Vehicle_Reg_Number", Driver_Vehicle_Number, Driver_Vehicle_Id, null);
                                                }
                                            }
                                        });

                                        etVehicleB.setText(Vehicle_Brand);
                                        tvUpdateVBrand.setVisibility(Vehicle_Brand.equals("") ? View.VISIBLE : View.GONE);
                                        etVehicleB.setEnabled(Vehicle_Brand.equals(""));
                                        tvUpdateVBrand.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Driver_Vehicle_Brand = etVehicleB.getText().toString().trim();
                                                if (Driver_Vehicle_Brand.equals("")) {
                                                    Toast.makeText(ProfileDriverActivity.this, "Please provide vehicle brand name", Toast.LENGTH_LONG).show();
                                                } else {
                                                    updateDriverVehicle("Vehicle_Brand", Driver_Vehicle_Brand, Driver_Vehicle_Id, null);
                                                }
                                            }
                                        });

                                        etBrandModel.setText(Brand_Model);
                                        tvUpdateBrandMo.setVisibility(Brand_Model.equals("") ? View.VISIBLE : View.GONE);
                                        etBrandModel.setEnabled(Brand_Model.equals(""));
                                        tvUpdateBrandMo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Driver_Vehicle_Model = etBrandModel.getText().toString().trim();
                                                if (Driver_Vehicle_Model.equals("")) {
                                                    Toast.makeText(ProfileDriverActivity.this, "Please provide vehicle brand model", Toast.LENGTH_LONG).show();
                                                } else {
                                                    updateDriverVehicle("Brand_Model", Driver_Vehicle_Model, Driver_Vehicle_Id, null);
                                                }
                                            }
                                        });
                                        // Files follow the same upload/view pairing as the profile
                                        // documents. The car image uses DRIVER_VEHICLE_IMAGES,
                                        // while the vehicle certificates use DOCUMENTS_IMAGES.
                                        tvUpdateVehicleImage.setVisibility(Car_Image.equals("") ? View.VISIBLE : View.GONE);
                                        tvViewVehicleImage.setVisibility(Car_Image.equals("") ? View.GONE : View.VISIBLE);
                                        tvViewVehicleImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Url = Services.DRIVER_VEHICLE_IMAGES + Car_Image;
                                                showZoom(Url);
                                            }
                                        });
                                        tvUpdateVehicleImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                selectImage(REQUEST_IMAGE_VehicleImage);
                                            }
                                        });
                                        tvUpdateVehicleReg.setVisibility(Vehicle_Registration_Certificate.equals("") ? View.VISIBLE : View.GONE);
                                        tvViewVehicleReg.setVisibility(Vehicle_Registration_Certificate.equals("") ? View.GONE : View.VISIBLE);
                                        tvViewVehicleReg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Url = Services.DOCUMENTS_IMAGES + Vehicle_Registration_Certificate;
                                                showZoom(Url);
                                            }
                                        });
                                        tvUpdateVehicleReg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                selectImage(REQUEST_IMAGE_VehicleCerti);
                                            }
                                        });
                                        tvUpdateRevenue.setVisibility(Revenue_Licence.equals("") ? View.VISIBLE : View.GONE);
                                        tvViewRevenue.setVisibility(Revenue_Licence.equals("") ? View.GONE : View.VISIBLE);
                                        tvViewRevenue.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Url = Services.DOCUMENTS_IMAGES + Revenue_Licence;
                                                showZoom(Url);
                                            }
                                        });
                                        tvUpdateRevenue.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                selectImage(REQUEST_IMAGE_RevenueLicence);
                                            }
                                        });
                                        tvUpdateDisk.setVisibility(Operator_Disk.equals("") ? View.VISIBLE : View.GONE);
                                        tvViewDisk.setVisibility(Operator_Disk.equals("") ? View.GONE : View.VISIBLE);
                                        tvViewDisk.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Url = Services.DOCUMENTS_IMAGES + Operator_Disk;
                                                showZoom(Url);
                                            }
                                        });
                                        tvUpdateDisk.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                selectImage(REQUEST_IMAGE_Disk);
                                            }
                                        });
                                        tvUpdateInsurance.setVisibility(Insurance_Certificate.equals("") ? View.VISIBLE : View.GONE);
                                        tvViewInsurance.setVisibility(Insurance_Certificate.equals("") ? View.GONE : View.VISIBLE);
                                        tvViewInsurance.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String Url = Services.DOCUMENTS_IMAGES + Insurance_Certificate;
                                                showZoom(Url);
                                            }
                                        });
                                        tvUpdateInsurance.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                selectImage(REQUEST_IMAGE_InsuranceCerti);
                                            }
                                        });
                                        // Any stored value other than "0" ticks the hiring box,
                                        // including an empty one.
                                        cbHire.setChecked(!Hiring_Insurance.equals("0"));
                                        // The seat spinner holds "1" to "30", so a count of n
                                        // selects index n - 1: "5" selects index 4, which shows
                                        // "5". A count of "0", which also covers an empty count,
                                        // selects index 0, which shows "1".
                                        if (Seats.equals("0")) {
                                            spSeats.setSelection(0);
                                        } else {
                                            spSeats.setSelection(Integer.parseInt(Seats) - 1);
                                        }
                                        // Shows yes or no from the vehicle's own Status, where
                                        // only "1" means yes.
                                        tvVerified.setText(Vehicle_Data_Status.equals("1") ? getString(R.string.yes) : getString(R.string.no));
                                        // Selects the vehicle type whose id equals this vehicle's
                                        // _Vehicle_Id, which needs vehicleId filled by
                                        // getVehicleList. If no id matches, spVehicle keeps its
                                        // current selection.
                                        for (int l = 0; l < vehicleId.size(); l++) {
                                            if (vehicleId.get(l).equals(Vehicle_Id)) {
                                                spVehicle.setSelection(l);
                                            }
                                        }
                                        tvUpdateHiring.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Sends "1" or "0" from the box's state at the
                                                // moment of the tap.
                                                String data = cbHire.isChecked() ? "1" : "0";
                                                updateDriverVehicle("Hiring_Insurance", data, Driver_Vehicle_Id, null);
                                            }
                                        });
                                        tvUpdateSeats.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Sends the selected seat label as the count; for
                                                // example, index 4 sends "5".
                                                String data = spSeats.getSelectedItem().toString();
                                                updateDriverVehicle("Seats", data, Driver_Vehicle_Id, null);
                                            }
                                        });
                                        tvUpdateVehicle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Resolves the chosen type name back to its id by
                                                // scanning vehicleList; if several types share a
                                                // name, the last match wins. "0" means no match, and
                                                // then no request is sent.
                                                String Vehicle_Name = spVehicle.getSelectedItem().toString();
                                                String data = "0";
                                                for (int n = 0; n < vehicleList.size(); n++) {
                                                    if (vehicleList.get(n).equals(Vehicle_Name)) {
                                                        data = vehicleId.get(n);
                                                    }
                                                }
                                                if (!data.equals("0")) {
                                                    updateDriverVehicle("_Vehicle_Id", data, Driver_Vehicle_Id, null);
                                                }

                                            }
                                        });
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // Reached only when the whole response has parsed. From here on,
                                // active-vehicle selections are sent to the server.
                                isFirst = false;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts a new vehicle's field values and picked files as one multipart request. The server's
     * Message is toasted either way, and on success the profile reloads so both vehicle spinners
     * include the new vehicle.
     */
    private void addDriverVehicle(HashMap<String, String> params, HashMap<String, File> file) {
        new AsyncTaskImage(this, Services.PROFILE_ADD_VEHICLE, file, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");
                    Toast.makeText(ProfileDriverActivity.this, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        getUserProfile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Updates one column of the user record. A text value goes in params under "Value"; when a
     * file is given, it is sent as the multipart part "Value" instead and the text is not sent. On
     * success the callback adjusts only the views tied to Column_Name, using the server's Path for
     * uploaded documents.
     */
    public void updateProfile(final String Column_Name, final String Value, File file) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Column_Name", Column_Name);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        // The file map is always passed to the request, and it stays empty for text updates.
        HashMap<String, File> file1 = new HashMap<>();
        if (file != null) {
            file1.put("Value", file);
        } else {
            params.put("Value", Value);
        }
        // The callback toasts the server Message for any response that parses, and acts further
        // only on Status "1".
        new AsyncTaskImage(this, Services.UPDATE_PROFILE, file1, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");
                    Toast.makeText(ProfileDriverActivity.this, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        // A mobile-number change can leave the account unverified. The response
                        // then carries OTP_Number, and the popup asks for it, keyed to the new
                        // number held in Value.
                        if (Column_Name.equals("Mobile_No")) {
                            String Is_Verified = jsonObject.getString("Is_Verified");
                            if (Is_Verified.equals("0")) {
                                String OTP_Number = jsonObject.getString("OTP_Number");
                                showOTPPopup(OTP_Number, Value);
                            }
                        }
                        // Path is optional; without it, the new view link is DOCUMENTS_IMAGES with
                        // nothing appended.
                        String path = "";
                        if (jsonObject.has("Path")) {
                            path = jsonObject.getString("Path");
                        }
                        // After a non-empty Owner_NIC is saved, the field is locked and its button
                        // hidden, matching what getUserProfile shows for a stored value.
                        if (Column_Name.equals("Owner_NIC")) {
                            etONIC.setEnabled(Value.equals(""));
                            tvUpdateONIC.setVisibility(Value.equals("") ? View.VISIBLE : View.GONE);
                        }
                        // For each document column, a successful upload swaps the upload action
                        // for the view action and rebinds the view link to the returned Path. The
                        // new file can then be opened without reloading the profile.
                        if (Column_Name.equals("National_Identity_Card_Front")) {
                            tvUpdateNICF.setVisibility(View.GONE);
                            tvViewNICF.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewNICF.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("National_Identity_Card_Back")) {
                            tvUpdateNICB.setVisibility(View.GONE);
                            tvViewNICB.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewNICB.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Licence_Front")) {
                            tvUpdateLIF.setVisibility(View.GONE);
                            tvViewLIF.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewLIF.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Licence_Back")) {
                            tvUpdateLIB.setVisibility(View.GONE);
                            tvViewLIB.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewLIB.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Bank_Book_Copy")) {
                            tvUpdateBB.setVisibility(View.GONE);
                            tvViewBB.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewBB.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Billing_Proof")) {
                            tvUpdateBI.setVisibility(View.GONE);
                            tvViewBI.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewBI.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("No_Objection_Letter")) {
                            tvUpdateOBJ.setVisibility(View.GONE);
                            tvViewOBJ.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewOBJ.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Updates one column of the vehicle identified by Driver_Vehicle_Id, sending either the text
     * Value or a file part named "Value", as updateProfile does. Seats, Hiring_Insurance and
     * _Vehicle_Id get only the toast. driverVehicleList is not changed here; it is rebuilt only by
     * getUserProfile.
     */
    public void updateDriverVehicle(final String Column_Name, final String Value, String Driver_Vehicle_Id, File file) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Column_Name", Column_Name);
        params.put("Driver_Vehicle_Id", Driver_Vehicle_Id);
        HashMap<String, File> file1 = new HashMap<>();
        if (file != null) {
            file1.put("Value", file);
        } else {
            params.put("Value", Value);
        }
        new AsyncTaskImage(this, Services.UPDATE_PROFILE_VEHICLE, file1, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");
                    Toast.makeText(ProfileDriverActivity.this, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        String path = "";
                        if (jsonObject.has("Path")) {
                            path = jsonObject.getString("Path");
                        }
                        // On success, text columns lock their field and hide the update button,
                        // matching the state getUserProfile shows for a stored value.
                        if (Column_Name.equals("Vehicle_Reg_Number")) {
                            tvUpdateVNo.setVisibility(View.GONE);
                            etVehicleN.setEnabled(false);
                        }
                        if (Column_Name.equals("Vehicle_Brand")) {
                            tvUpdateVBrand.setVisibility(View.GONE);
                            etVehicleB.setEnabled(false);
                        }
                        if (Column_Name.equals("Brand_Model")) {
                            tvUpdateBrandMo.setVisibility(View.GONE);
                            etBrandModel.setEnabled(false);
                        }
                        // The car image link is built on DRIVER_VEHICLE_IMAGES; the certificates
                        // below use DOCUMENTS_IMAGES.
                        if (Column_Name.equals("Car_Image")) {
                            tvUpdateVehicleImage.setVisibility(View.GONE);
                            tvViewVehicleImage.setVisibility(View.VISIBLE);
                            final String Url = Services.DRIVER_VEHICLE_IMAGES + path;
                            tvViewVehicleImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Vehicle_Registration_Certificate")) {
                            tvUpdateVehicleReg.setVisibility(View.GONE);
                            tvViewVehicleReg.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewVehicleReg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Revenue_Licence")) {
                            tvUpdateRevenue.setVisibility(View.GONE);
                            tvViewRevenue.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewRevenue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Operator_Disk")) {
                            tvUpdateDisk.setVisibility(View.GONE);
                            tvViewDisk.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewDisk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }
                        if (Column_Name.equals("Insurance_Certificate")) {
                            tvUpdateInsurance.setVisibility(View.GONE);
                            tvViewInsurance.setVisibility(View.VISIBLE);
                            final String Url = Services.DOCUMENTS_IMAGES + path;
                            tvViewInsurance.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showZoom(Url);
                                }
                            });
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Sends the old and new password for the stored user id. The server's Message is toasted for
     * any parsed reply, and on success both password fields are cleared.
     */
    public void updatePass(String Old_Password, String New_Password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        params.put("New_Password", New_Password);
        params.put("Old_Password", Old_Password);
        new AsyncTaskImage(this, Services.CHANGE_PASS, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");
                    Toast.makeText(ProfileDriverActivity.this, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        etNewPassword.setText("");
                        etPassword.setText("");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a popup asking for the OTP. The typed code is compared with Otp from the server
     * response: a match calls updateStatus, which closes the popup on success, while a mismatch
     * only toasts. Resend passes this dialog to resendOtp, which closes it and opens a fresh popup
     * with the new code.
     */
    private void showOTPPopup(final String Otp, final String Mobile_No) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.popup_otp, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back presses and outside taps leave it open; it closes only through
        // updateStatus or resendOtp.
        dialog.setCancelable(false);
        dialog.setContentView(dialogLayout);
        TextView tvResend = dialogLayout.findViewById(R.id.tvResend);
        Button btnVerify = dialogLayout.findViewById(R.id.btnVerify);
        final EditText edtOTP = dialogLayout.findViewById(R.id.edtOTP);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String OTP = edtOTP.getText().toString().trim();
                // The trimmed entry and the server code are compared as exact strings, so leading
                // zeros and length must match.
                if (!OTP.equals(Otp)) {
                    Toast.makeText(ProfileDriverActivity.this, "OTP Entered is incorrect. Pls check again & re-enter. Tks", Toast.LENGTH_LONG).show();
                } else {
                    updateStatus(dialog, Mobile_No);
                }
            }
        });
        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp(Mobile_No, dialog);
            }
        });
        dialog.show();
    }

    /**
     * Shows the add-vehicle popup with its own views, which shadow the activity fields of the same
     * names. Document picks use the request codes ending in an underscore, so onActivityResult
     * stores the files in fields instead of uploading them. Submit validates everything and hands
     * it to addDriverVehicle.
     */
    private void showDriverVehicle() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.popup_vehicle, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(dialogLayout);
        Button btnCancel = dialogLayout.findViewById(R.id.btnCancel), btnSubmit = dialogLayout.findViewById(R.id.btnSubmit);
        final EditText etVehicleN = dialogLayout.findViewById(R.id.etVehicleN), etVehicleB = dialogLayout.findViewById(R.id.etVehicleB), etBrandModel = dialogLayout.findViewById(R.id.etBrandModel);
        TextView tvDialogVehicleImage = dialogLayout.findViewById(R.id.tvUpdateVehicleImage);
        TextView tvDialogVehicleReg = dialogLayout.findViewById(R.id.tvUpdateVehicleReg);
        TextView tvDialogRevenue = dialogLayout.findViewById(R.id.tvUpdateRevenue);
        TextView tvDialogInsurance = dialogLayout.findViewById(R.id.tvUpdateInsurance);
        final CheckBox cbHire = dialogLayout.findViewById(R.id.cbHire);
        final Spinner spSeats = dialogLayout.findViewById(R.id.spSeats);
        final Spinner spVehicle = dialogLayout.findViewById(R.id.spVehicle);

        // Same "1" to "30" seat list as the vehicle pane.
        ArrayList<String> Seats = new ArrayList<>();
        for (int j = 1; j <= 30; j++) {
            Seats.add(String.valueOf(j));
        }
        ArrayAdapter arrayAdapter1 = new ArrayAdapter<String>(ProfileDriverActivity.this, R.layout.sp_item, Seats);
        spSeats.setAdapter(arrayAdapter1);

        // Reuses vehicleList from getVehicleList; the spVehicle here is the dialog's own spinner.
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(ProfileDriverActivity.this, R.layout.sp_item, vehicleList);
        spVehicle.setAdapter(arrayAdapter);

        tvDialogVehicleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(REQUEST_IMAGE_VehicleImage_);
            }
        });
        tvDialogVehicleReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(REQUEST_IMAGE_VehicleCerti_);
            }
        });
        tvDialogRevenue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(REQUEST_IMAGE_RevenueLicence_);
            }
        });
        tvDialogInsurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(REQUEST_IMAGE_InsuranceCerti_);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Vehicle_Number = etVehicleN.getText().toString().trim();
                String Vehicle_Brand = etVehicleB.getText().toString().trim();
                String Vehicle_Costruct = etBrandModel.getText().toString().trim();
                String Seats = spSeats.getSelectedItem().toString();
                String Hiring = cbHire.isChecked() ? "1" : "0";
                String Vehicle_Name = spVehicle.getSelectedItem().toString();
                // The chosen name is mapped back to its id by a scan over vehicleList; "0" marks
                // no match and is rejected below.
                String Vehicle_Id = "0";
                for (int n = 0; n < vehicleList.size(); n++) {
                    if (vehicleList.get(n).equals(Vehicle_Name)) {
                        Vehicle_Id = vehicleId.get(n);
                    }
                }
                // Checks run in a fixed order, so the toast names the first missing item: vehicle
                // image, registration certificate, revenue licence, insurance certificate, vehicle
                // type, then seats. The three text fields are not checked and may be sent empty.
                if (VehicleImage == null) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide vehicle image", Toast.LENGTH_LONG).show();
                } else if (VehicleCerti == null) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide vehicle Certificate image", Toast.LENGTH_LONG).show();
                } else if (RevenueLicence == null) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide License Disk image", Toast.LENGTH_LONG).show();
                } else if (InsuranceCerti == null) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide Insurance Certificate image", Toast.LENGTH_LONG).show();
                } else if (Vehicle_Id.equals("0")) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide your vehicle type", Toast.LENGTH_LONG).show();
                } else if (Seats.equals("") || Seats.equals("0")) {
                    Toast.makeText(ProfileDriverActivity.this, "Please provide your vehicle seats", Toast.LENGTH_LONG).show();
                } else {
                    // The dialog closes before the request is built, so a failed request does not
                    // bring it back. The picked File fields are not cleared here.
                    dialog.cancel();
                    dialog.dismiss();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accesskey", Services.Accesskey);
                    params.put("Vehicle_Id", Vehicle_Id);
                    params.put("Vehicle_Reg_Number", Vehicle_Number);
                    params.put("Vehicle_Brand", Vehicle_Brand);
                    params.put("Brand_Model", Vehicle_Costruct);
                    params.put("Seats", Seats);
                    params.put("Hiring_Insurance", Hiring);
                    params.put("User_Id", new SharedPrefs(ProfileDriverActivity.this).getUserId());
                    // Part names are the server column names, unlike updateDriverVehicle, which
                    // always uses "Value". Each picked file passes through compressImage first.
                    HashMap<String, File> file = new HashMap<>();
                    if (VehicleCerti != null) {
                        file.put("Vehicle_Registration_Certificate", compressImage(VehicleCerti));
                    }
                    if (RevenueLicence != null) {
                        file.put("Revenue_Licence", compressImage(RevenueLicence));
                    }
                    if (InsuranceCerti != null) {
                        file.put("Insurance_Certificate", compressImage(InsuranceCerti));
                    }
                    if (VehicleImage != null) {
                        file.put("Car_Image", compressImage(VehicleImage));
                    }
                    addDriverVehicle(params, file);
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Turns a URI string into a file path. When the resolver query returns no cursor, the URI's
     * path part is returned; otherwise the DATA column of the first row is returned.
     * compressImage1 calls it with a file's absolute path as the string.
     */
    private String getRealPathFromURI(Context context, String contentURI) {
        Uri contentUris = Uri.parse(contentURI);
        Cursor cursor = context.getContentResolver().query(contentUris, null, null, null, null);
        if (cursor == null) {
            return contentUris.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(index);
        }
    }

    /**
     * Rescales the image so neither side exceeds 1024 pixels while keeping its aspect ratio,
     * applies the EXIF rotation, and writes the result as JPEG over mFile's path. Example: a 4000
     * x 3000 landscape photo gets width 1024 and height 0.256 x 3000 = 768. A square 2000 x 2000
     * image becomes 1024 x 1024, and an image within 1024 on both sides keeps its size.
     */
    public File compressImage1(File mFile) {

        String realPath = getRealPathFromURI(ProfileDriverActivity.this, mFile.getAbsolutePath());

        float maxHeight = 1024.0f;
        float maxWidth = 1024.0f;

        Bitmap scaledBitmap1 = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds: with inJustDecodeBounds set, it fills outWidth
        // and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(realPath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        Log.e("actual height_width", "" + actualHeight + ":" + actualWidth);

        float imgRatio = (float) actualWidth / (float) actualHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < 1) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > 1) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }
        // The sample size shrinks the real decode by a whole factor. For 4000 x 3000 targeting
        // 1024 x 768 it is 4, so the decode yields 1000 x 750.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {

            bmp = BitmapFactory.decodeFile(realPath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            scaledBitmap1 = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }


        // After the sampled decode, outWidth and outHeight hold the decoded size, so these ratios
        // finish the scaling: 1024 / 1000 and 768 / 750 both give 1.024. Scaling about the centre
        // and drawing the bitmap centred there fills the target exactly.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap1);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        ExifInterface exif;
        try {
            exif = new ExifInterface(realPath);

            // EXIF orientations 6, 3 and 8 mean the image must be turned by 90, 180 and 270
            // degrees. Any other value leaves the matrix as identity, and createBitmap then makes
            // an unrotated copy.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap1 = Bitmap.createBitmap(scaledBitmap1, 0, 0, scaledBitmap1.getWidth(), scaledBitmap1.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();

        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(mFile.getAbsolutePath());
            // Writes at JPEG quality 100 over mFile's own path, so the original file is replaced
            // and the returned File points at the same place.
            scaledBitmap1.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return new File(mFile.getAbsolutePath());
    }

    /**
     * Picks the decode sample factor. When the image exceeds the target, it starts from the
     * rounded smaller of the height and width ratios, then keeps growing while the sampled pixel
     * count is still more than twice the target's. Example: 4000 x 3000 into 1024 x 768 gives
     * ratios round(3.906) = 4 and 4, so 4. Then 12,000,000 / 16 = 750,000 is under 2 x 786,432 =
     * 1,572,864, so the loop adds nothing and 4 is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        final float maxOriginalSize = (height * width);
        final float maxReqSize = (reqWidth * reqHeight) *2;
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        while (maxOriginalSize / (inSampleSize * inSampleSize) > maxReqSize) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Opens ImageShowActivity with the full image URL in the "Url" extra.
     */
    private void showZoom(String url) {
        Intent i = new Intent(this, ImageShowActivity.class);
        i.putExtra("Url", url);
        startActivity(i);
    }

    /**
     * Requests a new OTP for Mobile_No. On Status "1" it closes the given dialog, if any, and
     * opens a new OTP popup with the returned code.
     */
    public void resendOtp(String Mobile_No, Dialog dialog) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Mobile_No", Mobile_No);

        new AsyncTaskImage(this, Services.RESEND_OTP, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String Status = jsonObject.getString("Status");
                            String Message = jsonObject.getString("Message");
                            Toast.makeText(ProfileDriverActivity.this, Message, Toast.LENGTH_LONG).show();
                            if (Status.equals("1")) {
                                final String OTP_Number = jsonObject.getString("OTP_Number");
                                // dialog is null when the call comes from the verify label, so
                                // only the resend path inside the popup closes an existing dialog.
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                }
                                showOTPPopup(OTP_Number, Mobile_No);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Confirms the number after the OTP matched locally. On success it closes the popup and
     * switches the label to the verified text and green background; on failure only the toast
     * appears and the popup stays open.
     */
    public void updateStatus(final Dialog dialog, String Mobile_No) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(ProfileDriverActivity.this).getUserId());
        params.put("Mobile_No", Mobile_No);
        new AsyncTaskImage(ProfileDriverActivity.this, Services.UPDATE_VERIFY_STATUS, params, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String Status = jsonObject.getString("Status");
                            String Message = jsonObject.getString("Message");
                            Toast.makeText(ProfileDriverActivity.this, Message, Toast.LENGTH_LONG).show();
                            if (Status.equals("1")) {
                                dialog.dismiss();
                                dialog.cancel();
                                tvVerify.setText(R.string.verify);
                                tvVerify.setBackground(getResources().getDrawable(R.drawable.btn_back_green));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


    }


    /**
     * Content URI created for a camera shot in selectImage. onActivityResult prefers it over the
     * returned intent's data and then clears it, because the camera writes to this URI rather than
     * returning one.
     */
    Uri imageUri;
    /**
     * Request codes that route picked images in onActivityResult. The plain codes upload at once,
     * profile ones through updateProfile and vehicle ones through updateDriverVehicle. The codes
     * ending in an underscore (60 to 90) belong to the add-vehicle dialog and only store a File.
     * All values are distinct, so each result matches one branch.
     */
    int REQUEST_GALLERY_MAIN = 101, REQUEST_IMAGE_IdentityFront = 1, REQUEST_IMAGE_IdentityBack = 2,
            REQUEST_IMAGE_LicenseFront = 3, REQUEST_IMAGE_LicenseBack = 4,
            REQUEST_IMAGE_VehicleImage = 6, REQUEST_IMAGE_VehicleCerti = 7,
            REQUEST_IMAGE_RevenueLicence = 8, REQUEST_IMAGE_Disk = 13, REQUEST_IMAGE_InsuranceCerti = 9,
            REQUEST_IMAGE_BillProof = 10, REQUEST_IMAGE_NoObjLetter = 11, REQUEST_IMAGE_BankBook = 12,
            REQUEST_IMAGE_VehicleImage_ = 60, REQUEST_IMAGE_VehicleCerti_ = 70,
            REQUEST_IMAGE_RevenueLicence_ = 80, REQUEST_IMAGE_InsuranceCerti_ = 90;

    /**
     * Runs only for RESULT_OK, so a cancelled pick changes nothing. Each branch takes the camera
     * URI if one was set, else the gallery intent's data. It then resolves a file path with
     * getRealPathFromURI, passes the file through Services.compressImage, and uploads or stores
     * the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            File file;
            // The profile photo is shown locally at once, circle-cropped, before the upload's
            // reply arrives.
            if (requestCode == REQUEST_GALLERY_MAIN) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                Glide.with(this).load(file)
                        .thumbnail(Glide.with(this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform())
                        .into(ivProfile);
                updateProfile("Profile_Image", "", file);
            }

            // The identity, licence, bank book, bill and letter codes each upload under their own
            // column name. updateProfile's callback then swaps that document's upload and view
            // actions.
            if (requestCode == REQUEST_IMAGE_IdentityFront) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("National_Identity_Card_Front", "", file);
            }
            if (requestCode == REQUEST_IMAGE_IdentityBack) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("National_Identity_Card_Back", "", file);
            }
            if (requestCode == REQUEST_IMAGE_LicenseFront) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("Licence_Front", "", file);
            }
            if (requestCode == REQUEST_IMAGE_LicenseBack) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("Licence_Back", "", file);
            }
            if (requestCode == REQUEST_IMAGE_BankBook) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("Bank_Book_Copy", "", file);
            }
            if (requestCode == REQUEST_IMAGE_BillProof) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("Billing_Proof", "", file);
            }
            if (requestCode == REQUEST_IMAGE_NoObjLetter) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateProfile("No_Objection_Letter", "", file);
            }

            // Vehicle uploads go to Select_Driver_Vehicle_Id, the vehicle last shown in the
            // vehicle pane.
            if (requestCode == REQUEST_IMAGE_VehicleImage) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateDriverVehicle("Car_Image", "", Select_Driver_Vehicle_Id, file);
            }
            if (requestCode == REQUEST_IMAGE_VehicleCerti) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateDriverVehicle("Vehicle_Registration_Certificate", "", Select_Driver_Vehicle_Id, file);
            }
            if (requestCode == REQUEST_IMAGE_RevenueLicence) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateDriverVehicle("Revenue_Licence", "", Select_Driver_Vehicle_Id, file);
            }
            if (requestCode == REQUEST_IMAGE_Disk) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateDriverVehicle("Operator_Disk", "", Select_Driver_Vehicle_Id, file);
            }
            if (requestCode == REQUEST_IMAGE_InsuranceCerti) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                File mFile = new File(getRealPathFromURI(selectedImage));
                file = Services.compressImage(this, mFile);
                updateDriverVehicle("Insurance_Certificate", "", Select_Driver_Vehicle_Id, file);
            }
            // Picks made in the add-vehicle dialog are kept in fields until submit; nothing is
            // sent yet.
            if (requestCode == REQUEST_IMAGE_VehicleImage_) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                VehicleImage = new File(getRealPathFromURI(selectedImage));
                VehicleImage = Services.compressImage(this, VehicleImage);
            }
            if (requestCode == REQUEST_IMAGE_VehicleCerti_) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                VehicleCerti = new File(getRealPathFromURI(selectedImage));
                VehicleCerti = Services.compressImage(this, VehicleCerti);
            }
            if (requestCode == REQUEST_IMAGE_RevenueLicence_) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                RevenueLicence = new File(getRealPathFromURI(selectedImage));
                RevenueLicence = Services.compressImage(this, RevenueLicence);
            }
            if (requestCode == REQUEST_IMAGE_InsuranceCerti_) {
                Uri selectedImage = imageUri;
                if (selectedImage == null) {
                    selectedImage = data.getData();
                }
                imageUri = null;
                InsuranceCerti = new File(getRealPathFromURI(selectedImage));
                InsuranceCerti = Services.compressImage(this, InsuranceCerti);
            }

        }
    }

    /**
     * Files picked inside the add-vehicle dialog. Submit requires all four to be non-null and
     * sends them as parts of one request.
     */
    File VehicleImage, VehicleCerti, RevenueLicence, InsuranceCerti;

    /**
     * Offers camera or gallery and starts the chosen activity with the given request code. The
     * parameter shadows the field of the same name and carries whatever code the caller passed.
     * For the camera, a new MediaStore entry is inserted first and its URI kept in imageUri as the
     * output target; the gallery path clears imageUri so the result's own data is used.
     */
    private void selectImage(final int REQUEST_GALLERY_MAIN) {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(cameraIntent, REQUEST_GALLERY_MAIN);
                } else if (options[item].equals("Choose from Gallery")) {
                    imageUri = null;
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_GALLERY_MAIN);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Reads the MediaStore DATA column from the first row of the query for contentUri, and closes
     * the cursor before returning the path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(proj[0]);
        String uriString = cursor.getString(column_index);
        cursor.close();
        return uriString;
    }

    /**
     * Returns the given file as is; the add-vehicle submit passes each picked file through it
     * before upload.
     */
    public File compressImage(File file)
    {
        return file;
    }

}
