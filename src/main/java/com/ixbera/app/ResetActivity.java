/*
 * Password-reset screen. The user enters an email, a mobile number or both. validAll rejects the
 * request only when both are empty, then forgotPass sends both values to FORGOT_PASSWORD and shows
 * the server's Message as a toast. A Category extra from the launching intent decides which
 * registration screen the register link opens.
 */
package com.ixbera.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetActivity extends AppCompatActivity {

    TextView tvLogin, tvReg;
    EditText edtEmail, edtMobile;
    Button btnReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        // "Client" sends the register link to passenger registration; any other value sends it to
        // DriverRegActivity2.
        String Category = getIntent().getStringExtra("Category");

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvLogin = findViewById(R.id.tvLogin);
        tvReg = findViewById(R.id.tvReg);

        edtEmail = findViewById(R.id.edtEmail);
        edtMobile = findViewById(R.id.edtMobile);
        btnReset = findViewById(R.id.btnReset);

        // The login link goes back to the previous screen instead of starting a new activity.
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResetActivity.this, Category.equals("Client") ? PassengerRegActivity.class : DriverRegActivity2.class);
                startActivity(intent);
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validAll();
            }
        });

        Services.closeKeyboard(ResetActivity.this, btnReset);
    }

    public void validAll() {
        Services.closeKeyboard(ResetActivity.this, btnReset);

        // Trimmed, so input made only of spaces counts as empty.
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();

        // Only the case where both fields are empty is rejected; if just one is filled, the other
        // is still sent as an empty string.
        if (email.equals("") && mobile.equals("")) {
            Toast.makeText(ResetActivity.this, "Please provide email or mobile number", Toast.LENGTH_LONG).show();
        } else {
            forgotPass(mobile, email);
        }
    }

    public void forgotPass(String mobile, String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Email_Id", email);
        params.put("Mobile_No", mobile);

        new AsyncTaskImage(ResetActivity.this, Services.FORGOT_PASSWORD, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status is read but not used; because getString throws on a missing key, a
                    // response without Status shows no toast.
                    jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");

                    // The server's message is shown whether or not the reset succeeded.
                    Toast.makeText(ResetActivity.this, Message, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
