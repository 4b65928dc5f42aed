/*
 * Shows the signed-in user's profile and lets them edit single fields, change the password, verify
 * a mobile number by OTP and replace the profile photo; image buttons open the finance, rewards,
 * co-user, fleet and IB screens. onCreate binds the views, wires the listeners and loads the
 * button images from SharedPrefs keys, then calls getUserProfile. That response fills the form and
 * sets which buttons are visible, and getFinance then fetches the outstanding total. Each edit
 * goes through updateProfile with one column name per request; a Mobile_No change that comes back
 * unverified opens showOTPPopup, which can loop through resendOtp and finishes in updateStatus.
 * Camera and gallery picks share one request code, and the imageUri field tells onActivityResult
 * where the picked image is.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.ixbera.app.Helpers.BlurBuilder;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class ProfileActivity extends AppCompatActivity {
    /**
     * The tvUpdate* views act as per-field save buttons, each sending exactly one column through
     * updateProfile.
     */
    TextView tvSubmitProfile, tvUserName, tvVerify, tvRadius, tvUserId, tvOutstanding, tvUpdateName, tvUpdateNic,
            tvUpdateEmail, tvUpdateGender, tvUpdateMobile;
    ImageView ivBack, ivBackPic, ivProfile, ivFinance, ivFleet, ivSubCorporate, ivRewards, ivCorporate, ivIB;
    EditText etNIC, etEmail, etMobileNumber, etPassword, etName, etNewPassword;
    Spinner spGender;
    LinearLayout layoutPass;
    /**
     * Request code used for both the camera capture and the gallery pick, so onActivityResult
     * cannot tell them apart by code and relies on imageUri instead.
     */
    int REQUEST_GALLERY_MAIN = 1;
    /**
     * Holds the MediaStore row inserted for a camera capture and is null for a gallery pick;
     * onActivityResult reads it and then clears it.
     */
    Uri imageUri;
    /**
     * Last compressed photo, kept so updateProfile can attach it as the multipart Value when the
     * column is Profile_Image.
     */
    File Image_File;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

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
        tvOutstanding = findViewById(R.id.tvOutstanding);
        tvUpdateName = findViewById(R.id.tvUpdateName);
        tvUpdateNic = findViewById(R.id.tvUpdateNic);
        tvUpdateEmail = findViewById(R.id.tvUpdateEmail);
        tvUpdateMobile = findViewById(R.id.tvUpdateMobile);
        tvUpdateGender = findViewById(R.id.tvUpdateGender);
        ivFinance = findViewById(R.id.ivFinance);
        ivRewards = findViewById(R.id.ivRewards);
        ivSubCorporate = findViewById(R.id.ivSubCorporate);
        ivFleet = findViewById(R.id.ivFleet);
        ivCorporate = findViewById(R.id.ivCorporate);
        ivIB = findViewById(R.id.ivIB);

        tvUpdateName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                // Name is required; a whitespace-only entry is rejected before any request,
                // because trim turns "  " into "".
                if (name.equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please provide name", Toast.LENGTH_LONG).show();
                } else {
                    updateProfile("User_Name", name);
                }
            }
        });

        tvUpdateNic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nic = etNIC.getText().toString().trim();
                // No blank check here, so an empty NIC field is sent as an empty Value.
                updateProfile("NIC", nic);
            }
        });

        tvUpdateMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNo = etMobileNumber.getText().toString().trim();
                // A successful Mobile_No update may open the OTP popup from updateProfile's
                // response handler.
                if (mobileNo.equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
                } else updateProfile("Mobile_No", mobileNo);
            }
        });

        tvUpdateGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner only holds the two entries added below, so this sends either "Male"
                // or "Female".
                String gender = spGender.getSelectedItem().toString();
                updateProfile("Gender", gender);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Entry order matters: the profile response maps "Male" to position 0 and any other gender
        // to position 1.
        ArrayList<String> genders = new ArrayList<>();
        genders.add("Male");
        genders.add("Female");
        ArrayAdapter mainAdapter = new ArrayAdapter(this, R.layout.sp_item, genders);
        spGender.setAdapter(mainAdapter);

        try {
            // Loads the bundled background and replaces it with a blurred copy of its bitmap.
            Glide.with(this)
                    .load(R.drawable.menu_back)
                    .thumbnail(Glide.with(this).load(R.drawable.menu_back))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Bitmap bitmap1 = ((BitmapDrawable) resource).getBitmap();
                            Bitmap blurred = BlurBuilder.blur(ProfileActivity.this, bitmap1);
                            ivBackPic.setImageBitmap(blurred);
                            // Returning true tells Glide the listener consumed the result, so
                            // Glide does not put the unblurred drawable into ivBackPic over the
                            // blurred bitmap set just above.
                            return true;
                        }
                    }).into(ivBackPic);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Started after the spinner adapter is set, so the response's setSelection has entries to
        // choose from.
        getUserProfile();

        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        tvSubmitProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPass = etPassword.getText().toString().trim();
                String newPass = etNewPassword.getText().toString().trim();
                // Both passwords are required; updatePass runs only when both are non-blank after
                // trimming.
                if (oldPass.equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please provide old password", Toast.LENGTH_LONG).show();
                } else if (newPass.equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please provide new password", Toast.LENGTH_LONG).show();
                } else updatePass(oldPass, newPass);
            }
        });

        // Each stored value is appended to Services.SETTINGS_IMAGES below to build the address of
        // that button's image.
        String finance = new SharedPrefs(this).getDataPage1("Finance_Button_Show");
        String fleet = new SharedPrefs(this).getDataPage1("Fleet_Button_Show");
        String subCorporate = new SharedPrefs(this).getDataPage1("Sub_Corporate_Button_Show");
        String rewards = new SharedPrefs(this).getDataPage1("Reward_Button_Show");
        String corporate = new SharedPrefs(this).getDataPage1("Corporate_Button_Show");

        // The logo is requested as a thumbnail so it shows while each remote image loads; whether
        // a button is visible is decided later by the profile response.
        Glide.with(this).load(Services.SETTINGS_IMAGES + corporate).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivCorporate);
        Glide.with(this).load(Services.SETTINGS_IMAGES + finance).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivFinance);
        Glide.with(this).load(Services.SETTINGS_IMAGES + rewards).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivRewards);
        Glide.with(this).load(Services.SETTINGS_IMAGES + subCorporate).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivSubCorporate);
        Glide.with(this).load(Services.SETTINGS_IMAGES + fleet).thumbnail(Glide.with(this).load(R.drawable.logo)).into(ivFleet);

        // Finance and rewards open the same history screen, told apart only by the isFinance
        // extra: true here, false for rewards.
        ivFinance.setOnClickListener(v -> {
            Intent intent = new Intent(this, FinanceHistoryActivity.class);
            intent.putExtra("isFinance", true);
            startActivity(intent);
        });

        ivRewards.setOnClickListener(v -> {
            Intent intent = new Intent(this, FinanceHistoryActivity.class);
            intent.putExtra("isFinance", false);
            startActivity(intent);
        });

        ivSubCorporate.setOnClickListener(v -> startActivity(new Intent(this, CoUsersActivity.class)));

        ivFleet.setOnClickListener(v -> startActivity(new Intent(this, FleetActivity.class)));
    }

    /**
     * Sends the access key and stored user id, then fills the screen from the User object. Each
     * getString throws if its key is absent, so one missing field stops parsing at that point and
     * leaves the views after it unchanged.
     */
    public void getUserProfile() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.USER_PROFILE, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    String status = responseObj.getString("Status");
                    // Any status other than "1" skips every UI update, but the finally block below
                    // still requests the finance total.
                    if (status.equals("1")) {
                        JSONObject User = responseObj.getJSONObject("User");
                        String userName = User.getString("User_Name");
                        String email = User.getString("Email_Id");
                        String Mobile_No = User.getString("Mobile_No");
                        String Gender = User.getString("Gender");
                        String Profile_Image = User.getString("Profile_Image");
                        String Login_Type = User.getString("Login_Type");
                        String NIC = User.getString("NIC");
                        String Is_Verified = User.getString("Is_Verified");
                        String Max_Radius = User.getString("Max_Radius");
                        String IB = User.getString("IB");
                        // The IB flag is saved to SharedPrefs before the remaining reads, so it is
                        // stored even if a later key is missing.
                        new SharedPrefs(ProfileActivity.this).setUserData("IB", IB);
                        String Corporate = User.getString("Corporate");

                        // Flags are compared to the string "1"; any other value, including "0" or
                        // "", hides the button with INVISIBLE, which keeps its space in the
                        // layout, whereas ivIB below uses GONE.
                        ivCorporate.setVisibility(Corporate.equals("1") ? View.VISIBLE : View.INVISIBLE);

                        String Reward_Show = User.getString("Reward_Show");
                        String Finance_Show = User.getString("Finance_Show");
                        String Sub_Corporate_Show = User.getString("Sub_Corporate_Show");
                        String Fleet_Show = User.getString("Fleet_Show");

                        ivRewards.setVisibility(Reward_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);
                        ivFinance.setVisibility(Finance_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);
                        ivSubCorporate.setVisibility(Sub_Corporate_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);
                        ivFleet.setVisibility(Fleet_Show.equals("1") ? View.VISIBLE : View.INVISIBLE);

                        // The password section is shown only when Login_Type is exactly "App"; any
                        // other login type removes it with GONE.
                        layoutPass.setVisibility(Login_Type.equals("App") ? View.VISIBLE : View.GONE);
                        // The id shown comes from SharedPrefs, not from the response.
                        tvUserId.setText(getString(R.string.user_id) + " " + new SharedPrefs(ProfileActivity.this).getUserId());
                        tvRadius.setText(getString(R.string.radius) + " " + Max_Radius);

                        // Only "0" counts as unverified; any other value, such as "1", shows the
                        // verified label and the green background.
                        if (Is_Verified.equals("0")) {
                            tvVerify.setText(R.string.not_verify);
                            tvVerify.setBackground(getResources().getDrawable(R.drawable.btn_back_red));
                        } else {
                            tvVerify.setText(R.string.verify);
                            tvVerify.setBackground(getResources().getDrawable(R.drawable.btn_back_green));
                        }

                        // Installed again on each profile load; it captures Mobile_No from this
                        // response rather than the current text of etMobileNumber, so an edited
                        // but unsaved number is not the one sent.
                        tvVerify.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Acts only when the label reads exactly "Verify". resendOtp gets
                                // a null dialog because no popup is open yet, and on success it
                                // opens the first one.
                                if (tvVerify.getText().toString().equals("Verify")) {
                                    if (Mobile_No.equals("")) {
                                        Toast.makeText(ProfileActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
                                    } else
                                        resendOtp(Mobile_No, null);
                                }
                            }
                        });

                        etEmail.setText(email);
                        tvUserName.setText(userName);
                        etName.setText(userName);
                        etNIC.setText(NIC);
                        etMobileNumber.setText(Mobile_No);
                        // "Male" selects position 0; every other value, including "Female" or an
                        // empty string, selects position 1.
                        spGender.setSelection(Gender.equals("Male") ? 0 : 1);

                        // For "App" logins Profile_Image is appended to Services.USER_IMAGES, e.g.
                        // "a.jpg" loads USER_IMAGES + "a.jpg"; for any other login type
                        // Profile_Image is loaded as given.
                        String imageUrl = Login_Type.equals("App") ? Services.USER_IMAGES + Profile_Image :
                                Profile_Image;

                        Glide.with(ProfileActivity.this).load(imageUrl).thumbnail(
                                Glide.with(ProfileActivity.this).load(R.drawable.ic_user_main))
                                .apply(RequestOptions.circleCropTransform()).into(ivProfile);

                        String IB_Setup_Img = new SharedPrefs(ProfileActivity.this).getDataPage1("IB_Setup_Img");

                        // IB must be exactly "1" to show the IB button and wire its click; its
                        // image address is built from the IB_Setup_Img setting like the other
                        // buttons.
                        if (IB.equals("1")) {
                            ivIB.setVisibility(View.VISIBLE);
                            Glide.with(ProfileActivity.this).load(Services.SETTINGS_IMAGES
                                    + IB_Setup_Img).thumbnail(Glide.with(ProfileActivity.this)
                                    .load(R.drawable.logo)).into(ivIB);

                            ivIB.setOnClickListener(view -> startActivity(new Intent(ProfileActivity.this, IBSetActivity.class)));
                        } else {
                            ivIB.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only printed; views filled before the failing key keep
                    // their new values.
                    e.printStackTrace();
                } finally {
                    // Runs whether parsing succeeded, failed or the status was not "1", so the
                    // outstanding total is requested after every profile response.
                    getFinance();
                }
            }
        });
    }

    /**
     * Fetches Finance_Total for the user and writes it after the out_lkr label; a Finance_Total of
     * "1500" shows as that label, a space, then 1500.
     */
    private void getFinance() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.FINANCE_LIST, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Finance_Total = jsonObject.getString("Finance_Total");
                    tvOutstanding.setText(getString(R.string.out_lkr) + " " + Finance_Total);

                } catch (JSONException e) {
                    // Only JSONException is caught here; the label keeps its previous text on
                    // failure.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends one column per request. For Profile_Image the photo goes as a file part named Value
     * and the Value argument is ignored; if no photo has been picked, no Value is sent at all.
     * Every other column sends Value as a text field with an empty file map.
     */
    public void updateProfile(String Column_Name, String Value) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Column_Name", Column_Name);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());

        HashMap<String, File> fileHashMap = new HashMap<>();

        if (Column_Name.equals("Profile_Image")) {
            if (Image_File != null)
                fileHashMap.put("Value", Image_File);
        } else hashMap.put("Value", Value);

        // This overload takes the file map before the text map; the other requests use the one
        // without files.
        new AsyncTaskImage(this, Services.UPDATE_PROFILE, fileHashMap, hashMap, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("Status");
                            String Message = jsonObject.getString("Message");
                            // The server Message is shown for both success and failure.
                            Toast.makeText(ProfileActivity.this, Message, Toast.LENGTH_LONG).show();

                            if (status.equals("1")) {
                                // Only a successful mobile number change is followed up: when the
                                // response marks it unverified, the OTP popup opens with the
                                // returned OTP_Number and the new number from Value.
                                if (Column_Name.equals("Mobile_No")) {
                                    String Is_Verified = jsonObject.getString("Is_Verified");
                                    if (Is_Verified.equals("0")) {
                                        String OTP_Number = jsonObject.getString("OTP_Number");
                                        showOTPPopup(OTP_Number, Value);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends both passwords with the user id; the outcome and the message shown come from the
     * response.
     */
    public void updatePass(String Old_Password, String New_Password) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        hashMap.put("New_Password", New_Password);
        hashMap.put("Old_Password", Old_Password);

        new AsyncTaskImage(this, Services.CHANGE_PASS, hashMap, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("Status");
                            String Message = jsonObject.getString("Message");
                            Toast.makeText(ProfileActivity.this, Message, Toast.LENGTH_LONG).show();

                            // Both fields are cleared only on status "1", so a failed change
                            // leaves the entries in place to correct.
                            if (status.equals("1")) {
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
     * Builds a popup for OTP entry. Otp is the code from the latest response and Mobile_No the
     * number being verified; the listeners capture both, so each resend opens a fresh popup with
     * the new code instead of updating this one.
     */
    private void showOTPPopup(String Otp, String Mobile_No) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_otp, null);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the popup layout's own background show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back presses and outside taps leave it open; it closes only when a
        // resend or verification succeeds.
        dialog.setCancelable(false);
        dialog.setContentView(popupView);

        TextView tvResend = popupView.findViewById(R.id.tvResend);
        Button btnVerify = popupView.findViewById(R.id.btnVerify);
        EditText edtOTP = popupView.findViewById(R.id.edtOTP);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otp = edtOTP.getText().toString().trim();
                // The entry is trimmed before the exact comparison with Otp; a match calls
                // updateStatus with this dialog so it can be closed on success.
                if (!otp.equals(Otp)) {
                    Toast.makeText(ProfileActivity.this, "OTP Entered is incorrect. Pls check again & re-enter. Tks", Toast.LENGTH_LONG).show();
                } else updateStatus(dialog, Mobile_No);
            }
        });

        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this dialog so resendOtp can close it once the new code arrives.
                resendOtp(Mobile_No, dialog);
            }
        });

        dialog.show();
    }

    /**
     * dialog is null when called from the verify label and is the open popup when called from
     * Resend. On status "1" the old popup, if any, is closed and a new one opens with the returned
     * OTP_Number; on failure the existing popup stays open with its old code.
     */
    public void resendOtp(String Mobile_No, Dialog dialog) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Mobile_No", Mobile_No);

        new AsyncTaskImage(this, Services.RESEND_OTP, hashMap, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("Status");
                            String Message = jsonObject.getString("Message");
                            Toast.makeText(ProfileActivity.this, Message, Toast.LENGTH_LONG).show();

                            if (status.equals("1")) {
                                String OTP_Number = jsonObject.getString("OTP_Number");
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
     * dialog is non-null here because the only caller is the popup's verify button. On success the
     * popup closes and the verify label switches to the verified state, matching what
     * getUserProfile shows for a verified user.
     */
    public void updateStatus(Dialog dialog, String Mobile_No) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        hashMap.put("Mobile_No", Mobile_No);

        new AsyncTaskImage(this, Services.UPDATE_VERIFY_STATUS, hashMap, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("Status");
                            String Message = jsonObject.getString("Message");
                            Toast.makeText(ProfileActivity.this, Message, Toast.LENGTH_LONG).show();

                            if (status.equals("1")) {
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
     * Handles camera and gallery results under REQUEST_GALLERY_MAIN; a cancelled result skips
     * everything below and leaves imageUri as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY_MAIN) {
                // Camera captures go to imageUri; gallery picks come back in the intent
                Uri uri = imageUri == null ? data.getData() : imageUri;
                // Cleared right after reading so a later result does not fall back to an old
                // camera uri.
                imageUri = null;
                String path = getRealPathFromURI(uri);
                // When the uri cannot be resolved to a file path, the upload is skipped and any
                // earlier Image_File is kept.
                if (path == null) {
                    Toast.makeText(this, "Unable to load selected image", Toast.LENGTH_LONG).show();
                    return;
                }
                // The compressed copy is what both the preview and the upload use.
                Image_File = Services.compressImage(this, new File(path));
                Glide.with(this).load(Image_File).thumbnail(Glide.with(this)
                        .load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivProfile);
                // Value is empty because updateProfile ignores it for Profile_Image and sends
                // Image_File instead.
                updateProfile("Profile_Image", "");
            }
        }
    }

    /**
     * Offers camera or gallery; both start the same request code, camera after setting an output
     * uri in imageUri and gallery after clearing it.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setTitle("Select Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    // Inserts a new MediaStore image row so the camera writes the photo there;
                    // onActivityResult reads this field instead of the intent data.
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, REQUEST_GALLERY_MAIN);
                } else if (items[item].equals("Choose from Gallery")) {
                    // Cleared so onActivityResult takes the uri from the returned intent.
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
     * Resolves a content uri to a file path through the MediaStore DATA column; returns null when
     * the query gives no cursor, the column is absent or there is no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        try {
            int index = cursor.getColumnIndex(proj[0]);
            // getColumnIndex returns -1 for a missing column, hence the index check before reading
            // the first row.
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            // Runs after the return value is computed, so the cursor is closed on every path past
            // the null check.
            cursor.close();
        }
    }
}
