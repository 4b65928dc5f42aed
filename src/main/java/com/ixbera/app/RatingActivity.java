/*
 * Shows the signed-in driver's rating summary. onCreate binds the views, sets up the tag grid and
 * requests the rating data once; onResume rebuilds the bottom navigation bar each time the screen
 * comes back. The request callback fills the counters, loads the profile image, builds a comment
 * pager whose prev/next arrows track the current page, and fills the tag grid. A missing key or
 * parse error is caught and printed, so views filled before the failure keep their values and
 * later ones stay empty.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Adapters.CommentsPagerAdapter;
import com.ixbera.app.Adapters.TagsAdapter;
import com.ixbera.app.DataUtils.TagUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class RatingActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and written by the getDriverRate callback, so they must be bound before
     * that request starts.
     */
    ImageView ivBackPage, ivNextPage, ivUser;
    TextView tvShowRating, tvTotalRating, tvConfirm, tvCancel, tvCancelRate, tvConfirmRate;
    RecyclerView rvTags;
    ViewPager vpComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        // Keeps the display awake while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivUser = findViewById(R.id.ivUser);
        tvShowRating = findViewById(R.id.tvShowRating);
        tvCancelRate = findViewById(R.id.tvCancelRate);
        tvConfirmRate = findViewById(R.id.tvConfirmRate);
        tvConfirm = findViewById(R.id.tvConfirm);
        tvCancel = findViewById(R.id.tvCancel);
        ivNextPage = findViewById(R.id.ivNextPage);
        ivBackPage = findViewById(R.id.ivBackPage);
        tvTotalRating = findViewById(R.id.tvTotalRating);
        rvTags = findViewById(R.id.rvTags);
        vpComments = findViewById(R.id.vpComments);

        // Tags are laid out two per row; setHasFixedSize tells the RecyclerView that adapter
        // changes do not resize the view itself.
        rvTags.setHasFixedSize(true);
        rvTags.setNestedScrollingEnabled(false);
        rvTags.setLayoutManager(new GridLayoutManager(RatingActivity.this, 2));

        // Called only after every findViewById above, because the response callback writes
        // straight into these fields.
        getDriverRate();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a fresh adapter and listener replace the old ones each time the
        // screen returns.
        setBottomLayout(RatingActivity.this);
    }

    private void setBottomLayout(final Context context) {

        final RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
        rvBottom.setNestedScrollingEnabled(false);

        // The 3 passed here matches the position the listener below treats as the current screen.
        BottomAdapterDriver bottomAdapter = new BottomAdapterDriver(context, 3);
        rvBottom.setAdapter(bottomAdapter);

        bottomAdapter.setListener(new BottomAdapterDriver.OnBottomListener() {

            @Override
            public void OnBottomClick(int position) {

                // Home clears the task so DriverMainActivity becomes the only activity, and this
                // one finishes as well.
                if (position == 0) {
                    Intent intent = new Intent(context, DriverMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 1) {
                    // The other tabs open on top of this screen, which stays on the back stack.
                    Intent intent = new Intent(context, TripEarningActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    startActivity(intent);
                } else if (position == 3) {
                    // Current screen: nothing to open
                } else if (position == 4) {
                    Intent intent = new Intent(context, ScheduleTripActivity.class);
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * Sends Accesskey and the stored user id to GET_DRIVER_RATING; the screen is filled only
     * inside the callback, when the result string arrives.
     */
    private void getDriverRate() {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(RatingActivity.this).getUserId());

        new AsyncTaskImage(RatingActivity.this, Services.GET_DRIVER_RATING, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {

                    JSONObject jsonObject = new JSONObject(result);

                    // All scalar keys are read before any view is touched, so a missing one throws
                    // JSONException and leaves every counter unset rather than half-filled.
                    // getString also returns numeric JSON values as text.
                    String Rates = jsonObject.getString("Rate");
                    String Count_Rate = jsonObject.getString("Count_Rate");
                    String Confirm_Rides = jsonObject.getString("Confirm_Rides");
                    String Cancel_Rides = jsonObject.getString("Reject_Rides");
                    String All_Rides = jsonObject.getString("All_Rides");
                    String User_Img = jsonObject.getString("Profile_Image");

                    String Cancel_Rides_Rate = jsonObject.getString("Reject_Rides_Rate");
                    String Confirm_Rides_Rate = jsonObject.getString("Confirm_Rides_Rate");

                    String Login_type = jsonObject.getString("Login_Type");

                    tvShowRating.setText(Rates);
                    tvTotalRating.setText(Count_Rate);
                    // With Reject_Rides 2 and All_Rides 10 this shows "2 of 10"; the percentage on
                    // the next line is shown as sent by the server, not computed here.
                    tvCancel.setText(Cancel_Rides + " of " + All_Rides);
                    tvCancelRate.setText(Cancel_Rides_Rate + " %");
                    tvConfirm.setText(Confirm_Rides + " of " + All_Rides);
                    tvConfirmRate.setText(Confirm_Rides_Rate + " %");

                    // App logins store a relative image name; others store a full URL
                    String pathImage = Login_type.equals("App") ? Services.USER_IMAGES + User_Img : User_Img;

                    RequestOptions options = new RequestOptions()
                            .circleCrop();
                    // The local drawable loads as a thumbnail, so it is shown until the remote
                    // image is ready.
                    Glide.with(RatingActivity.this)
                            .load(pathImage)
                            .thumbnail(Glide.with(RatingActivity.this).load(R.drawable.ic_user_main))
                            .apply(options)
                            .into(ivUser);

                    JSONArray jsonArray = jsonObject.getJSONArray("Rate_Comments");
                    // Final because the page listener below reads its size to detect the last
                    // page.
                    final ArrayList<String> ListData = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ListData.add(jsonArray.getString(i));
                    }

                    CommentsPagerAdapter commentsPagerAdapter = new CommentsPagerAdapter(RatingActivity.this, ListData);
                    vpComments.setAdapter(commentsPagerAdapter);

                    ivBackPage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Steps one page back; at the first page this arrow is hidden, and
                            // ViewPager clamps an index below zero.
                            vpComments.setCurrentItem(vpComments.getCurrentItem() - 1);
                        }
                    });

                    ivNextPage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vpComments.setCurrentItem(vpComments.getCurrentItem() + 1);
                        }
                    });

                    // The pager opens on page 0, so the back arrow always starts hidden; with zero
                    // or one comment there is nowhere to move, so both arrows are hidden.
                    if (ListData.size() == 0 || ListData.size() == 1) {
                        ivBackPage.setVisibility(View.INVISIBLE);
                        ivNextPage.setVisibility(View.INVISIBLE);
                    } else {
                        ivBackPage.setVisibility(View.INVISIBLE);
                        ivNextPage.setVisibility(View.VISIBLE);
                    }

                    // Keeps the arrows in step with the page: with 3 comments, page 0 shows only
                    // next, page 1 shows both, page 2 shows only back.
                    vpComments.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            if (i == 0) {
                                ivBackPage.setVisibility(View.INVISIBLE);
                                ivNextPage.setVisibility(View.VISIBLE);
                            } else {
                                if (i == ListData.size() - 1) {
                                    ivBackPage.setVisibility(View.VISIBLE);
                                    ivNextPage.setVisibility(View.INVISIBLE);
                                } else {
                                    ivBackPage.setVisibility(View.VISIBLE);
                                    ivNextPage.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });

                    // Each entry must carry both Tag and Tag_Count; both are kept as strings in
                    // TagUtils.
                    JSONArray jsonArray1 = jsonObject.getJSONArray("Tags_Array");
                    ArrayList<TagUtils> tagUtils = new ArrayList<>();
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                        String Tag_Name = jsonObject1.getString("Tag");
                        String Tag_Count = jsonObject1.getString("Tag_Count");

                        TagUtils tagUtils1 = new TagUtils();
                        tagUtils1.setTag_Count(Tag_Count);
                        tagUtils1.setTag_Name(Tag_Name);

                        tagUtils.add(tagUtils1);
                    }

                    TagsAdapter tagsAdapter = new TagsAdapter(RatingActivity.this, tagUtils);
                    rvTags.setAdapter(tagsAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }
}
