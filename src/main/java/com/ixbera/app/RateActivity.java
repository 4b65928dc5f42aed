/*
 * Lets a driver rate a passenger, or a passenger rate a driver. The other party's id comes in the
 * User_Id extra. onCreate sets role-specific titles, getUserProfile shows that party's name,
 * picture and current rating, and getTags then loads selectable tags for the viewer's own role.
 * Submitting sends the score, tags and comment through submitRate. A successful reply, like back
 * and skip, ends in onBackPressed, which restarts the role's main screen.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbera.app.Helpers.CustomRatingBar;
import com.ixbera.app.Helpers.HashtagView;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class RateActivity extends AppCompatActivity {

    ImageView ivBack,ivUser;
    TextView tvSkip,tvName,tvWordCount,tvShowRating,tvTitle,tvTitle1;
    HashtagView hashtagView;
    CustomRatingBar customRating;
    EditText etComments;
    Button btnSubmit;
    /**
     * Id of the person being rated, not of the signed-in user.
     */
    String User_Id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_driver);

        //keepScreenON
        if (new SharedPrefs(this).getUserType().equals("Driver")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        User_Id = getIntent().getStringExtra("User_Id");

        ivBack = findViewById(R.id.ivBack);
        tvSkip = findViewById(R.id.tvSkip);
        hashtagView = findViewById(R.id.hashtagView);
        customRating = findViewById(R.id.customRating);
        etComments = findViewById(R.id.etComments);
        tvWordCount = findViewById(R.id.tvWordCount);
        ivUser = findViewById(R.id.ivUser);
        tvName = findViewById(R.id.tvName);
        tvTitle1 = findViewById(R.id.tvTitle1);
        tvTitle = findViewById(R.id.tvTitle);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvShowRating = findViewById(R.id.tvShowRating);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Skipping works the same as going back: no rating is sent and the user lands on the home
        // screen.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The viewer's role picks the titles: a driver sees the passenger texts, and anyone else
        // sees the driver texts.
        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            tvTitle.setText(R.string.rate_passenger);
            tvTitle1.setText(R.string.en_passenger);
        }else {
            tvTitle.setText(R.string.rate_driver);
            tvTitle1.setText(R.string.en_driver);
        }

        getUserProfile(User_Id);

        Services.closeKeyboard(this, btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String Comments = etComments.getText().toString().trim();
                String Rating = String.valueOf(customRating.getScore());
                // Selected tags are joined with commas: tags A and B give "A,B", and no selection
                // gives an empty string.
                String Rate_Tag = TextUtils.join(",", hashtagView.getSelectedItems());

                String Driver_Id = "", Passenger_Id = "";
                // The signed-in user's id fills their own role's slot and the rated user's id
                // fills the other, so one driver id and one passenger id are always sent.
                if (new SharedPrefs(RateActivity.this).getUserType().equals("Driver")){
                    Driver_Id = new SharedPrefs(RateActivity.this).getUserId();
                    Passenger_Id = User_Id;
                }else {
                    Driver_Id = User_Id;
                    Passenger_Id = new SharedPrefs(RateActivity.this).getUserId();
                }

                submitRate(Driver_Id,Passenger_Id,Comments,Rating,Rate_Tag);

            }
        });

        etComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The counter shows the full character length, spaces included, against 120:
                // typing "Good ride" shows "9 / 120".
                int len = etComments.getText().toString().length();
                tvWordCount.setText(len + " / " + "120");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Loads the rated user's profile for display. The tag request in finally runs whether the
     * profile succeeds, returns another status or fails to parse, so tags still load when the
     * header stays blank.
     */
    public void getUserProfile(String User_Id) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", User_Id);

        new AsyncTaskImage(this, Services.USER_PROFILE, map, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("Status").equals("1")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("User");

                                String User_Name = jsonObject1.getString("User_Name");
                                String Profile_Image = jsonObject1.getString("Profile_Image");
                                // The rating is read from the top level of the response, not from
                                // the User object. A missing key throws and skips the rest of the
                                // header.
                                String Rate = jsonObject.getString("Rate");
                                String Login_Type = jsonObject1.getString("Login_Type");

                                tvName.setText(User_Name);
                                tvShowRating.setText(Rate);

                                // For App logins the stored value is a file name joined onto the
                                // user image base path; other login types use the value unchanged.
                                // The placeholder drawable shows while the image loads, and the
                                // result is cropped to a circle.
                                if (Login_Type.equals("App")) {
                                    Profile_Image = Services.USER_IMAGES + Profile_Image;
                                }
                                Glide.with(RateActivity.this).load(Profile_Image)
                                        .thumbnail(Glide.with(RateActivity.this).load(R.drawable.ic_user_main))
                                        .apply(RequestOptions.circleCropTransform()).into(ivUser);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            getTags();
                        }
                    }
                });

    }

    /**
     * Requests tags with the viewer's own role as Category and copies the Rating_Comments array
     * into a list. It then puts the tag view into select mode so submit can read the chosen items.
     * A parse failure only prints, leaving the tag view without data.
     */
    private void getTags() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Accesskey", Services.Accesskey);

        map.put("Category", new SharedPrefs(this).getUserType());

        new AsyncTaskImage(this, Services.RATINGS_TAGS, map, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("Rating_Comments");
                    List<String> tags = new ArrayList<>();
                    for(int i=0;i<jsonArray.length();i++){
                        tags.add(jsonArray.getString(i));
                    }
                    hashtagView.setData(tags);
                    hashtagView.setInSelectMode(true);

                    hashtagView.removeOnTagSelectListener(new HashtagView.TagsSelectListener() {
                        @Override
                        public void onItemSelected(Object item, boolean isSelected) {

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void submitRate(String Driver_Id,String Passenger_Id,String Comments,
                            String Rating,String Rate_Tag) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Comments", Comments);
        map.put("Rating", Rating);
        map.put("Driver_Id", Driver_Id);
        map.put("Passenger_Id", Passenger_Id);
        map.put("Rate_Tag", Rate_Tag);
        // Category is the rater's role, matching the category sent when the tags were loaded.
        map.put("Category", new SharedPrefs(this).getUserType());

        new AsyncTaskImage(RateActivity.this, Services.ADD_RATINGS, map, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String Status = jsonObject.getString("Status");

                            String Message = jsonObject.getString("Message");
                            // The server message is shown for every parsed reply. Only Status "1"
                            // leaves the screen, so a rejected rating keeps the entered values for
                            // another try.
                            Toast.makeText(RateActivity.this, Message, Toast.LENGTH_LONG).show();

                            if (Status.equals("1")) {

                                onBackPressed();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(RateActivity.this, "Could not submit rating, please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Skips the default back handling. It starts the driver or passenger main activity with
     * new-task and clear-task flags, which drop the existing back stack, then finishes this
     * screen. Back, skip and a successful submit all pass through here.
     */
    @Override
    public void onBackPressed() {

        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            Intent intent = new Intent(this, DriverMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
