/*
 * Starts the app by refreshing server settings into local storage and then choosing the first
 * screen. onCreate reads the optional Type and Id extras, logs the push token, clears the stored
 * settings and calls getSettingData. Once the settings reply is handled, a Near_By push with an Id
 * opens that screen. Otherwise a logged-in user is first checked through getVerification, and both
 * paths end in callPage, which picks the language, login, driver or passenger screen.
 */
package com.ixbera.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Extras from a notification tap; they are forced back to "" before comparisons, since
     * getStringExtra returns null when an extra is absent.
     */
    String Type = "";
    String Id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            Type = (String) getIntent().getStringExtra("Type");
            Id = (String) getIntent().getStringExtra("Id");
        } catch (Exception e) {
            e.printStackTrace();
            Type = "";
            Id = "";
        }
        generateFireBase();


        // Old settings are wiped before the fetch, so each launch keeps only what the server
        // returns this time.
        new SharedPrefs(SplashActivity.this).clearDataPage1();
        getSettingData();

        // Applies the si locale to this context when it was chosen earlier; any other choice keeps
        // the device default.
        if (new SharedPrefs(SplashActivity.this).getLang().equals("si")) {
            setLan();
        }
    }

    private void setLan() {
        String languageToLoad = "si";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void generateFireBase() {
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(getApplicationContext()));
            String deviceKey = instanceId.getToken();
            Log.e("key", deviceKey + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves each Name/Value pair from Setting under its own key, which other screens read back,
     * such as Alert_Gap_Seconds_Share and Driver_TOC.
     */
    public void getSettingData() {
        HashMap<String, String> mapData = new HashMap<>();
        mapData.put("Accesskey", Services.Accesskey);

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(SplashActivity.this, Services.SETTINGS, mapData, false, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("Setting");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String Name = object.getString("Name");
                    String Value = object.getString("Value");

                    new SharedPrefs(SplashActivity.this).setDataPage1(Name, Value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs whether or not the reply parsed, so a bad reply still moves the app
                // past the splash screen.
                if (Type == null) {
                    Type = "";
                }
                if (Id == null) {
                    Id = "";
                }
                if (Type.equals("Near_By") && !Id.equals("")) {
                    Intent intent = new Intent(SplashActivity.this, NearByActivity.class);
                    intent.putExtra("Id", Id);
                    startActivity(intent);
                    finish();
                } else {
                    // Without a stored user id there is no account to verify.
                    if (new SharedPrefs(SplashActivity.this).getUserId().equals("")) {
                        callPage();
                    } else {
                        getVerification();
                    }
                }
            }
        });
    }


    /**
     * Checks the stored user against this device; any Status other than "1" wipes local storage
     * before callPage decides where to go.
     */
    public void getVerification() {

        HashMap<String, String> mapData = new HashMap<>();
        mapData.put("Accesskey", Services.Accesskey);
        mapData.put("Device_Id", Services.getDeviceId(SplashActivity.this));
        mapData.put("Device_Name", Services.getDeviceName());
        mapData.put("User_Id", new SharedPrefs(SplashActivity.this).getUserId());
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(SplashActivity.this, Services.CHECK_VERIFICATION, mapData, false, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String Status = jsonObject.getString("Status");
                if (!Status.equals("1")) {
                    new SharedPrefs(SplashActivity.this).clearStorage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                callPage();
            }
        });
    }


    //Open Page
    public void callPage() {

        if (Type == null) {
            Type = "";
        }
        if (Id == null) {
            Id = "";
        }

        if (new SharedPrefs(SplashActivity.this).getUserId().equals("")) {
            try {
                // A logged-out start stops the service stored for the user; a failure here is only
                // logged.
                stopService(new SharedPrefs(SplashActivity.this).getUserService());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The language screen comes first whenever no language is saved, and it receives Type
            // and Id to pass on.
            if (new SharedPrefs(SplashActivity.this).getLang().equals("")) {
                Intent intent = new Intent(SplashActivity.this, LangActivity.class);
                intent.putExtra("Type", Type);
                intent.putExtra("Id", Id);
                startActivity(intent);
                finish();
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        } else {
            if (new SharedPrefs(SplashActivity.this).getLang().equals("")) {
                Intent intent = new Intent(SplashActivity.this, LangActivity.class);
                intent.putExtra("Type", Type);
                intent.putExtra("Id", Id);
                startActivity(intent);
                finish();
            } else {
                // Driver accounts go to the driver home and every other user type to the passenger
                // home, both carrying the notification extras.
                if (new SharedPrefs(SplashActivity.this).getUserType().equals("Driver")) {
                    Intent intent = new Intent(SplashActivity.this, DriverMainActivity.class);
                    intent.putExtra("Type", Type);
                    intent.putExtra("Id", Id);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("Type", Type);
                    intent.putExtra("Id", Id);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
