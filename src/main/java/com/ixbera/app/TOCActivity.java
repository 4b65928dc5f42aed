/*
 * Shows the terms text for the current user type, taken from the settings stored at startup.
 */
package com.ixbera.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixbera.app.Helpers.SharedPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TOCActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvDesc = findViewById(R.id.tvDesc);

        String toc = "";
        if (new SharedPrefs(TOCActivity.this).getUserType().equals("Driver")) {
            // Drivers see the driver terms, and the screen stays on while this page is open.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            tvTitle.setText(R.string.driver_privacy);
            toc = new SharedPrefs(TOCActivity.this).getDataPage1("Driver_TOC");
        } else {
            tvTitle.setText(R.string.passenger_privacy);
            toc = new SharedPrefs(TOCActivity.this).getDataPage1("Passenger_TOC");
        }

        findViewById(R.id.ivBack).setOnClickListener(view -> {
            onBackPressed();
        });

        try {
            // The stored text is URL-encoded HTML, so it is decoded as UTF-8 before being
            // rendered.
            tvDesc.setText(Html.fromHtml(URLDecoder.decode(toc, "utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
