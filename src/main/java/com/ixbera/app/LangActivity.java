/*
 * Stores the choice between the "si" and "en" languages, applies it as the app locale, and then
 * sends the user on to the screen for their role. The "Type" and "Id" extras it receives are
 * passed on unchanged to that screen. SharedPrefs holds the language, user ID and user type that
 * drive both the radio buttons and the routing.
 */
package com.ixbera.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.ixbera.app.Helpers.SharedPrefs;

import java.util.Locale;

public class LangActivity extends AppCompatActivity {

    RadioButton rbSi, rbEng;
    String Type = "", Id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);
        try {
            Type = getIntent().getStringExtra("Type");
            Id = getIntent().getStringExtra("Id");
        } catch (Exception e) {
            e.printStackTrace();
            Type = "";
            Id = "";
        }
        rbSi = findViewById(R.id.rbSi);
        rbEng = findViewById(R.id.rbEng);

        // Any stored language other than "si" checks the English button.
        if (new SharedPrefs(LangActivity.this).getLang().equals("si")) {
            rbSi.setChecked(true);
            rbEng.setChecked(false);
        } else {
            rbSi.setChecked(false);
            rbEng.setChecked(true);
        }


        // For drivers, the screen stays on while this screen is visible.
        if (new SharedPrefs(LangActivity.this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        findViewById(R.id.ivBack).setOnClickListener(view1 ->
        {
            onBackPressed();
        });
        findViewById(R.id.btnSave).setOnClickListener(view1 ->
        {
            // Saving writes the language to SharedPrefs first, then applies it and routes on.
            if (rbSi.isChecked()) {
                new SharedPrefs(LangActivity.this).setLang("si");

                setLan();
                callPage();
            } else {
                new SharedPrefs(LangActivity.this).setLang("en");
                setLan1();
                callPage();
            }
        });

        rbSi = findViewById(R.id.rbSi);
        rbEng = findViewById(R.id.rbEng);
        setLan1();
        callPage();

    }

    /**
     * Sets the process default locale to "si" and updates the base context's resources, so strings
     * loaded afterwards come from that locale. setLan1 does the same with "en".
     */
    private void setLan() {

        Locale myLocale = new Locale("si");
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    private void setLan1() {
        Locale myLocale = new Locale("en");
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void callPage() {

        // Extras missing from the launching Intent arrive as null and are turned into empty
        // strings before being forwarded.
        if (Type == null) {
            Type = "";
        }
        if (Id == null) {
            Id = "";
        }


        // An empty stored user ID means nobody is logged in, so the login screen is opened
        // instead.
        if (new SharedPrefs(LangActivity.this).getUserId().equals("")) {
            startActivity(new Intent(LangActivity.this, LoginActivity.class));
            finish();
        } else {
            // Only "Driver" and "Client" are routed; for any other user type nothing is started
            // and this screen stays open.
            switch (new SharedPrefs(LangActivity.this).getUserType()) {
                case "Driver":
                    Intent intentD = new Intent(LangActivity.this, DriverMainActivity.class);
                    intentD.putExtra("Type", Type);
                    intentD.putExtra("Id", Id);
                    startActivity(intentD);
                    finish();
                    break;
                case "Client":
                    Intent intent = new Intent(LangActivity.this, MainActivity.class);
                    intent.putExtra("Type", Type);
                    intent.putExtra("Id", Id);
                    startActivity(intent);
                    finish();
                    break;
            }
        }

    }
}
