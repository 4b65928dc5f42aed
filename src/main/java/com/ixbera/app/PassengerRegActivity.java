/*
 * Runs passenger registration from form input through OTP check to a logged-in home screen. The
 * form is checked in a fixed order, and only the first failure is shown as a toast. A valid form
 * is posted along with the device ID, device name and push token. A successful reply carries the
 * user ID, the OTP and the mobile number, and these drive a dialog that cannot be dismissed by the
 * user. Every reply is JSON with Status and Message: Message is always toasted, "1" means success,
 * and parse failures are only logged.
 */
package com.ixbera.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.BackServices.UpdateGps;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Passenger sign-up. The new account confirms its mobile number by OTP, and then the passenger is
 * logged in and taken home.
 */
public class PassengerRegActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read by validAll on each submit.
     */
    EditText edtUsername, edtEmail, edtMobile, edtPassword, edtConfPassword, edtRefer;
    RadioButton rbMale, rbFemale;
    CheckBox cbTerms;
    Button btnSubmit;
    TextView tvLogin;
    String email_val = "^[A-Za-z]+[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_reg);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        edtUsername = findViewById(R.id.edtUsername);
        edtEmail = findViewById(R.id.edtEmail);
        edtMobile = findViewById(R.id.edtMobile);
        edtPassword = findViewById(R.id.edtPassword);
        edtConfPassword = findViewById(R.id.edtConfPassword);
        edtRefer = findViewById(R.id.edtRefer);
        rbMale = findViewById(R.id.rbMale);
        rbFemale = findViewById(R.id.rbFemale);
        cbTerms = findViewById(R.id.cbTerms);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvLogin = findViewById(R.id.tvLogin);

        // Renders the HTML markup in the terms string resource as the checkbox label.
        cbTerms.setText(Html.fromHtml(getString(R.string.terms)));

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen the same way the back arrow does.
                onBackPressed();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validAll();
            }
        });
        // Hides any keyboard that opened with the screen.
        Services.closeKeyboard(PassengerRegActivity.this, btnSubmit);
    }

    /**
     * Every field is trimmed first, so input made only of spaces counts as empty, and passwords
     * lose their outer spaces before they are compared and sent. Gender falls back to "Male" when
     * the female button is not checked. The mobile number is checked only for being empty, and the
     * referral code may be blank and is then sent as "".
     */
    public void validAll() {
        Services.closeKeyboard(PassengerRegActivity.this, btnSubmit);
        String username = edtUsername.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();
        String pass = edtPassword.getText().toString().trim();
        String confPass = edtConfPassword.getText().toString().trim();
        String refer = edtRefer.getText().toString().trim();
        String gender = rbFemale.isChecked() ? "Female" : "Male";

        if (username.equals(""))
            Toast.makeText(this, "Please provide username", Toast.LENGTH_LONG).show();
        else if (email.equals(""))
            Toast.makeText(this, "Please provide email", Toast.LENGTH_LONG).show();
        else if (!email.matches(email_val))
            Toast.makeText(this, "Please provide valid email", Toast.LENGTH_LONG).show();
        else if (mobile.equals(""))
            Toast.makeText(this, "Please provide mobile number", Toast.LENGTH_LONG).show();
        else if (pass.equals(""))
            Toast.makeText(this, "Please provide password", Toast.LENGTH_LONG).show();
        else if (!pass.equals(confPass))
            Toast.makeText(this, "Password and Confirm password must be same", Toast.LENGTH_LONG).show();
        else if (!cbTerms.isChecked())
            Toast.makeText(this, "Please accept our terms and conditions", Toast.LENGTH_LONG).show();
        else {
            // The request goes out only after every check above has passed.
            HashMap<String, String> map = new HashMap<>();
            map.put("Accesskey", Services.Accesskey);
            map.put("User_Name", username);
            map.put("Email_Id", email);
            map.put("Mobile_No", mobile);
            map.put("Password", pass);
            map.put("Gender", gender);
            map.put("Referred_By", refer);
            // "Client" marks the account as a passenger; updateStatus stores the same string as
            // the user type.
            map.put("Category", "Client");
            map.put("Device_Id", Services.getDeviceId(this));
            map.put("Device_Name", Services.getDeviceName());
            // Exceptions while fetching the token give "". getToken itself can return null when no
            // token is available yet.
            map.put("Token", generateFireBase());
            submitRegister(map);
        }
    }

    public String generateFireBase() {
        try {
            return FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(getApplicationContext())).getToken();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void submitRegister(HashMap<String, String> map) {
        // The callback parses the reply text as JSON. A missing key, such as User_Id, throws, and
        // the exception is only logged, so no OTP dialog opens.
        new AsyncTaskImage(this, Services.REGISTER_PASSENGER, map, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String Status = jsonObject.getString("Status");
                Toast.makeText(PassengerRegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                // Status is compared as the string "1".
                if (Status.equals("1")) {
                    showOTPPopup(jsonObject.getString("User_Id"), jsonObject.getString("OTP_Number"), jsonObject.getString("Mobile_No"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the code entry dialog for one user. Because it cannot be cancelled, back presses and
     * outside taps leave it open; it closes only on a successful verify or a successful resend.
     */
    private void showOTPPopup(String User_Id, String Otp, String Mobile_No) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parentView = li.inflate(R.layout.popup_otp, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the popup layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(parentView);

        TextView tvResend = parentView.findViewById(R.id.tvResend);
        Button btnVerify = parentView.findViewById(R.id.btnVerify);
        final EditText edtOTP = parentView.findViewById(R.id.edtOTP);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code is trimmed and must equal the OTP from the latest server reply
                // exactly.
                if (!edtOTP.getText().toString().trim().equals(Otp))
                    Toast.makeText(PassengerRegActivity.this, "OTP Entered is incorrect. Pls check again & re-enter. Tks", Toast.LENGTH_LONG).show();
                else
                    updateStatus(dialog, User_Id, Mobile_No);
            }
        });
        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resends to the mobile number taken from the server's reply, not the one in the
                // form.
                resendOtp(Mobile_No, dialog, User_Id);
            }
        });
        dialog.show();
    }

    /**
     * On success, the open dialog is closed and replaced by a new one that expects the new OTP, so
     * the earlier code no longer matches. On failure, the old dialog and its code remain in place.
     */
    public void resendOtp(final String Mobile_No, final Dialog dialog, final String User_Id) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Mobile_No", Mobile_No);
        new AsyncTaskImage(this, Services.RESEND_OTP, map, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String Status = jsonObject.getString("Status");
                Toast.makeText(PassengerRegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if (Status.equals("1")) {
                    dialog.dismiss();
                    dialog.cancel();
                    showOTPPopup(User_Id, jsonObject.getString("OTP_Number"), Mobile_No);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // A verified number logs the passenger in, the same way LoginActivity does after its OTP.
    public void updateStatus(final Dialog dialog, final String User_Id, String Mobile_No) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", User_Id);
        map.put("Mobile_No", Mobile_No);
        // On success, the dialog is closed, the user ID and the type "Client" are saved, and the
        // passenger is taken home.
        new AsyncTaskImage(this, Services.UPDATE_VERIFY_STATUS, map, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String Status = jsonObject.getString("Status");
                Toast.makeText(PassengerRegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if (Status.equals("1")) {
                    dialog.dismiss();
                    dialog.cancel();
                    SharedPrefs sharedPrefs = new SharedPrefs(PassengerRegActivity.this);
                    sharedPrefs.setUserId(User_Id);
                    sharedPrefs.setUserType("Client");
                    try {
                        // The background GPS intent is passed to SharedPrefs.setUserService before
                        // it is started. Failure to start it is logged, and login carries on.
                        Intent intent = new Intent(PassengerRegActivity.this, UpdateGps.class);
                        sharedPrefs.setUserService(intent);
                        startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(PassengerRegActivity.this, MainActivity.class);
                    // Clearing the task means back from MainActivity cannot return to
                    // registration.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
