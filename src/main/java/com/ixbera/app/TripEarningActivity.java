/*
 * Shows a driver's earnings summary and a pager of promotions, and links out to payment history,
 * trip history and the bottom navigation screens. onCreate wires the views and calls getFinance.
 * When the finance response arrives it fills the three earning labels and then, from its finally
 * block, calls getPromo, so the promo request is chained after the finance request whether or not
 * the finance JSON parsed. getPromo fills the pager and keeps the Back and Next arrows in step
 * with the current page. The bottom bar is rebuilt on every onResume.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Adapters.PromoPagerAdapter;
import com.ixbera.app.DataUtils.PromoUtils;
import com.ixbera.app.Helpers.CircleIndicator;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class TripEarningActivity extends AppCompatActivity {
    TextView tvTotalEarn, tvCrrEarn, tvDistance, tvViewPay, tvNext, tvBack;
    LinearLayout layoutTravel;
    CircleIndicator indicator;
    ViewPager vpPromo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_earning);

        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        tvTotalEarn = findViewById(R.id.tvTotalEarn);
        tvCrrEarn = findViewById(R.id.tvCrrEarn);
        tvDistance = findViewById(R.id.tvDistance);
        tvViewPay = findViewById(R.id.tvViewPay);
        tvNext = findViewById(R.id.tvNext);
        tvBack = findViewById(R.id.tvBack);
        indicator = findViewById(R.id.indicator);
        vpPromo = findViewById(R.id.vpPromo);
        layoutTravel = findViewById(R.id.layoutTravel);

        // The payments link opens FinanceHistoryActivity with isFinance set to true.
        tvViewPay.setOnClickListener(v -> {
            Intent intent = new Intent(this, FinanceHistoryActivity.class);
            intent.putExtra("isFinance", true);
            startActivity(intent);
        });

        getFinance();

        // Driver_Id "0" with Book_Later false makes TripHistoryActivity list the signed-in user's
        // own requests, using the user type and id stored in SharedPrefs.
        layoutTravel.setOnClickListener(v -> {
            Intent intent = new Intent(this, TripHistoryActivity.class);
            intent.putExtra("Book_Later", false);
            intent.putExtra("Driver_Id", "0");
            intent.putExtra("Category", "");
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a new adapter and click listener replace the
        // previous ones each time.
        setBottomLayout(this);
    }

    private void setBottomLayout(Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        // Five columns give one cell per navigation entry, matching positions 0 to 4 handled in
        // the listener below.
        rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
        rvBottom.setNestedScrollingEnabled(false);
        BottomAdapterDriver bottomAdapter = new BottomAdapterDriver(context, 1);
        rvBottom.setAdapter(bottomAdapter);

        bottomAdapter.setListener(new BottomAdapterDriver.OnBottomListener() {
            @Override
            public void OnBottomClick(int position) {
                if (position == 0) {
                    // The home entry clears the whole task before starting DriverMainActivity and
                    // finishes this activity, so Back cannot return here.
                    Intent intent = new Intent(context, DriverMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 1) {
                    // already on this screen
                } else if (position == 2) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(context, RatingActivity.class);
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(context, ScheduleTripActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends the access key and the stored user id to FINANCE_LIST. The response must hold
     * Finance_Total, Total_Distance and Total_Amount. A missing key throws JSONException before
     * any label is set, so all three keep their layout text.
     */
    private void getFinance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.FINANCE_LIST, params, true, response -> {
            try {
                Log.e("finance", response);
                JSONObject jsonObject = new JSONObject(response);
                String Finance_Total = jsonObject.getString("Finance_Total");
                String Total_Distance = jsonObject.getString("Total_Distance");
                String Total_Amount = jsonObject.getString("Total_Amount");

                // Each amount is the currency symbol, a space, then the server string as sent,
                // with no number formatting.
                tvTotalEarn.setText(Services.CURRENCY + " " + Finance_Total);
                tvCrrEarn.setText(Services.CURRENCY + " " + Total_Amount);
                tvDistance.setText(Total_Distance + " km");
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the promo pager still loads when the finance response is
                // malformed.
                getPromo();
            }
        });
    }

    /**
     * Loads promotions from PROMO_LIST and expects an array under "Promo" whose entries each have
     * Title, Description and Promo_Image. If any entry lacks a key, the catch below skips the
     * rest, so no adapter is set and the arrows get no listeners.
     */
    private void getPromo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.PROMO_LIST, params, false, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("Promo");

                ArrayList<PromoUtils> promoUtilsList = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject promoObj = jsonArray.getJSONObject(i);
                    String Title = promoObj.getString("Title");
                    String Description = promoObj.getString("Description");
                    String Promo_Image = promoObj.getString("Promo_Image");

                    PromoUtils promoUtils = new PromoUtils();
                    promoUtils.setTitle(Title);
                    promoUtils.setDescription(Description);
                    // The server sends only an image name, which is appended to the PROMO_IMAGES
                    // base.
                    promoUtils.setPromo_Image(Services.PROMO_IMAGES + Promo_Image);

                    promoUtilsList.add(promoUtils);
                }

                PromoPagerAdapter promoPagerAdapter = new PromoPagerAdapter(TripEarningActivity.this, promoUtilsList);
                vpPromo.setAdapter(promoPagerAdapter);
                indicator.setViewPager(vpPromo);

                // The arrows step one page either way. ViewPager clamps the target index to the
                // valid range, so stepping past either end stays put.
                tvBack.setOnClickListener(v -> {
                    vpPromo.setCurrentItem(vpPromo.getCurrentItem() - 1);
                });
                tvNext.setOnClickListener(v -> {
                    vpPromo.setCurrentItem(vpPromo.getCurrentItem() + 1);
                });
                // With zero or one promo both arrows are hidden. Otherwise the pager starts on
                // page 0, so only Next shows.
                if (promoUtilsList.size() == 0 || promoUtilsList.size() == 1) {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                }else{
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.VISIBLE);
                }
                // On each page change, the first page hides Back, the last hides Next, and any
                // page between shows both. For example, with three promos, position 0 shows Next
                // only, 1 shows both and 2 shows Back only.
                vpPromo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Position 0 is tested first, so a page that is both first and last is
                        // treated as the first.
                        if (position == 0) {
                            tvBack.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        } else {
                            if (position == promoUtilsList.size() - 1) {
                                tvBack.setVisibility(View.VISIBLE);
                                tvNext.setVisibility(View.INVISIBLE);
                            } else {
                                tvBack.setVisibility(View.VISIBLE);
                                tvNext.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
