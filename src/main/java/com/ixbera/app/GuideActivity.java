/*
 * Shows a guide screen with a video thumbnail and a guide image, both chosen by values stored in
 * SharedPrefs under "Driver_Guide" and "Driver_Guide_Image". Tapping the play icon opens the
 * stored video id in the YouTube standalone player. Tapping the image opens ImageShowActivity with
 * the image's full address.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;

@SuppressLint("SetTextI18n")
public class GuideActivity extends AppCompatActivity {

    ImageView ivYoutube,ivPlay,ivSlip;
    /**
     * Template for the thumbnail address; String.format replaces %s with the video id read from
     * prefs.
     */
    String YOUTUBE_IMAGE="http://i1.ytimg.com/vi/%s/hqdefault.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // Only the "Driver" user type keeps the screen awake while this screen is open.
        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivYoutube=findViewById(R.id.ivYoutube);
        ivPlay=findViewById(R.id.ivPlay);
        ivSlip=findViewById(R.id.ivSlip);

        // The same id builds the thumbnail address and is passed to the player, so the preview and
        // the played video stay in step.
        String id=new SharedPrefs(this).getDataPage1("Driver_Guide");
        String url=String.format(YOUTUBE_IMAGE, id);
        // The logo drawable is shown as a thumbnail while the remote image loads.
        Glide.with(this).load(url)
                .thumbnail(Glide.with(this)
                        .load(R.drawable.logo)
                )
                .into(ivYoutube);

        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apikey=getResources().getString(R.string.google_map_api_key);
                try {
                    // Arguments after the id: start at 0 ms, autoplay on, lightbox mode off.
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(GuideActivity.this,
                            apikey, id, 0, true, false);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(GuideActivity.this, "Youtube Player Not Available",
                            Toast.LENGTH_LONG).show();
                }
            }
        });




        // The stored name is relative and is joined onto Services.SETTINGS_IMAGES; the click
        // handler repeats the same join, so both places must change together.
        String string = new SharedPrefs(this).getDataPage1("Driver_Guide_Image");
        String path= Services.SETTINGS_IMAGES +string;
        Glide
                .with(this)
                .load(path)
                .thumbnail(Glide.with(this)
                        .load(R.drawable.logo)
                )
                .into(ivSlip);
        ivSlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(GuideActivity.this, ImageShowActivity.class);
                i.putExtra("Url",Services.SETTINGS_IMAGES +string);
                startActivity(i);
            }
        });
    }
}
