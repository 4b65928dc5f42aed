/*
 * Shows either the wallet finance history or the rewards history, chosen by the "isFinance" intent
 * extra, as pages of ten entries in a ViewPager with Back/Next labels and a circle indicator.
 * onCreate fires one of two requests, getFinance or getRewards. Their response callbacks parse the
 * JSON list into FinanceUtils objects, set the total label, and rebuild the pager and its
 * navigation listeners. In finance mode the add icon opens an amount dialog, and a valid amount
 * goes to PaymentActivity; when that reports success, addWallet posts the amount and reloads the
 * finance list.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Adapters.FinancePagerAdapter;
import com.ixbera.app.DataUtils.FinanceUtils;
import com.ixbera.app.Helpers.CircleIndicator;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's text-concatenation warning is suppressed because labels are built by joining a resource
 * string with values from the server.
 */
@SuppressLint("SetTextI18n")
public class FinanceHistoryActivity extends AppCompatActivity {

    /**
     * Request code that links the PaymentActivity started in payNow to the check in
     * onActivityResult; both must use the same value or a finished payment is never recorded.
     */
    private static final int PAYHERE_REQUEST = 11010;
    ViewPager vpFinance;
    CircleIndicator indicator;
    TextView tvBack, tvNext, tvTitle, tvAmount,tvInfo;
    ImageView ivAdd;
    /**
     * Read once from the intent in onCreate. It decides which list is loaded, which header
     * controls show, what the bottom menu adapter receives, and whether bottom menu position 1
     * does anything.
     */
    Boolean isFinance = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_history);

        // Driver accounts keep the screen on while this activity's window is shown; other user
        // types keep the normal timeout.
        if(new SharedPrefs(this).getUserType().equals("Driver")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Defaults to true, so an intent without the extra opens the finance history.
        isFinance = getIntent().getBooleanExtra("isFinance", true);

        findViewById(R.id.ivBack).setOnClickListener(v -> this.onBackPressed());
        vpFinance = findViewById(R.id.vpFinance);
        indicator = findViewById(R.id.indicator);
        tvBack = findViewById(R.id.tvBack);
        tvNext = findViewById(R.id.tvNext);
        tvTitle = findViewById(R.id.tvTitle);
        tvAmount = findViewById(R.id.tvAmount);
        tvInfo = findViewById(R.id.tvInfo);
        ivAdd = findViewById(R.id.ivAdd);
        // The rewards layout is made visible in both modes; only the info text and the add icon
        // below differ between them.
        findViewById(R.id.layoutRewards).setVisibility(View.VISIBLE);
        // The request starts before the title is set, and its callback fills the amount label and
        // pager later, when the response arrives.
        if (isFinance) {
            getFinance();
            tvTitle.setText(R.string.finance_history);
            tvInfo.setVisibility(View.GONE);
            ivAdd.setVisibility(View.VISIBLE);
        } else {
            getRewards();
            tvTitle.setText(R.string.rewards_history);
            tvInfo.setVisibility(View.VISIBLE);
            ivAdd.setVisibility(View.GONE);
        }

        // The info text is loaded under the "Rewards text" key in both modes, but tvInfo is
        // visible only in rewards mode.
        String txt = new SharedPrefs(this).getDataPage1("Rewards text");
        tvInfo.setText(txt);

        ivAdd.setOnClickListener(v -> showAddWallet());
    }

    /**
     * The dialog is non-cancelable, has no title and has a transparent background around
     * popup_add_wallet. It closes only through its cancel button or a submit that passes the
     * amount check.
     */
    private void showAddWallet() {
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.popup_add_wallet, null);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(promptsView);

        final EditText edtAmt = promptsView.findViewById(R.id.edtAmt);

        promptsView.findViewById(R.id.btnCancel).setOnClickListener(view -> dialog.dismiss());
        promptsView.findViewById(R.id.btnSubmit).setOnClickListener(view -> {
            String amt = edtAmt.getText().toString();
            // The amount is parsed first so the check below can reject text that is not a number;
            // the parse error is only printed.
            Double value = null;
            try {
                value = Double.valueOf(amt);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Examples of the check: "" fails the parse and is rejected, the literal "0" is
            // rejected by the string test, "abc" leaves value null and is rejected, and "12.5"
            // passes and is sent to payNow.
            if (amt.equals("") || amt.equals("0") || value == null) {
                Toast.makeText(this, "Please provide proper amount to add wallet", Toast.LENGTH_LONG).show();
            } else {
                // The dialog is dismissed and the keyboard hidden before the payment screen opens.
                dialog.dismiss();
                Services.closeKeyboard(FinanceHistoryActivity.this, promptsView);
                payNow(value);
            }
        });
        dialog.show();
    }

    /**
     * Starts PaymentActivity with Pay_Type "Wallet" and the chosen amount. Ride_Id is "0", Code
     * and Type are empty, and latLng is (0,0). The result comes back to onActivityResult under
     * PAYHERE_REQUEST.
     */
    private void payNow(double amt) {
        Intent intent = new Intent(FinanceHistoryActivity.this, PaymentActivity.class);
        intent.putExtra("Code", "");
        intent.putExtra("Pay_Amount", amt);
        intent.putExtra("Ride_Id", "0");
        intent.putExtra("Type", "");
        intent.putExtra("latLng", new LatLng(0.0, 0.0));
        intent.putExtra("Pay_Type", "Wallet");
        startActivityForResult(intent, PAYHERE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A top-up is recorded only when the payment request returns RESULT_OK with a true
        // "Success" extra. The amount is read back from the result's Pay_Amount, defaulting to 0.0
        // when absent, not from the dialog, and is sent as text: 12.5 becomes "12.5".
        if (requestCode == PAYHERE_REQUEST && resultCode == Activity.RESULT_OK) {
            boolean success = data.getBooleanExtra("Success", false);
            if (success) {
                addWallet(String.valueOf(data.getDoubleExtra("Pay_Amount", 0.0)));
            }
        }
    }

    /**
     * Posts the amount and user id to ADD_WALLET. When Status and Message parse, the server
     * message is toasted, and Status "1" reloads the finance list so the new total and entry
     * appear. Any parse error is printed and the screen is left unchanged.
     */
    private void addWallet(String amt) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Pay_Amount", amt);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.ADD_WALLET, params, true, response -> {
            try {
                JSONObject js = new JSONObject(response);
                String status = js.getString("Status");
                String msg = js.getString("Message");
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                if (status.equals("1")) {
                    getFinance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom menu is rebuilt on every resume for drivers, so each return to this screen
        // creates a new adapter and listener.
        if(new SharedPrefs(this).getUserType().equals("Driver")){
            setBottomLayout(this);
        }
    }

    /**
     * Fills rvBottom with a five-column grid menu. The adapter's second argument is 1 in finance
     * mode and 100 in rewards mode. Positions 2 to 4 open the message, rating and scheduled-trip
     * screens on top of this one.
     */
    private void setBottomLayout(Context context) {
        RecyclerView rvDevice = findViewById(R.id.rvBottom);
        rvDevice.setHasFixedSize(true);

        rvDevice.setLayoutManager(new GridLayoutManager(context, 5));
        rvDevice.setNestedScrollingEnabled(false);
        BottomAdapterDriver bottomAdapter;
        if(isFinance){
            bottomAdapter = new BottomAdapterDriver(context, 1);
        }else{
            bottomAdapter = new BottomAdapterDriver(context, 100);
        }
        rvDevice.setAdapter(bottomAdapter);
        bottomAdapter.setListener(position -> {
            // Position 0 returns to DriverMainActivity as a new task, clearing the back stack, and
            // finishes this screen.
            if (position==0){
                Intent intent = new Intent(context, DriverMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }else if (position==1){
                // In finance mode position 1 does nothing; in rewards mode it opens
                // TripEarningActivity.
                if(!isFinance){
                    startActivity(new Intent(context, TripEarningActivity.class));
                }
            }else if (position==2) {
                startActivity(new Intent(context, MessageActivity.class));
            }else if (position==3) {
                startActivity(new Intent(context, RatingActivity.class));
            }else if (position==4) {
                startActivity(new Intent(context, ScheduleTripActivity.class));
            }
        });
    }

    /**
     * Requests the user's finance list and shows Finance_Total after the wallet label. Each item
     * of the "Finance" array becomes a FinanceUtils with its date reformatted by convertDate. A
     * missing key or bad JSON stops the whole callback, so the previous pager and labels stay as
     * they were.
     */
    private void getFinance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.FINANCE_LIST, params, true, response -> {
            try {
                JSONObject js = new JSONObject(response);
                String Finance_Total = js.getString("Finance_Total");
                tvAmount.setText(getResources().getString(R.string.wallet_amt) + " " + Finance_Total);
                JSONArray Arr = js.getJSONArray("Finance");
                ArrayList<FinanceUtils> financeList = new ArrayList<>();
                for (int i = 0; i < Arr.length(); i++) {
                    JSONObject obj = Arr.getJSONObject(i);
                    String Finance_Id = obj.getString("Finance_Id");
                    String Amount_Sign = obj.getString("Amount_Sign");
                    String Amount = obj.getString("Amount");
                    String Descriptions = obj.getString("Descriptions");
                    String Date = obj.getString("Date");
                    String Ride_Id = obj.getString("Ride_Id");
                    String Share_Meter_Id = obj.getString("Share_Meter_Id");
                    FinanceUtils financeUtils = new FinanceUtils();
                    financeUtils.setAmount(Amount);
                    financeUtils.setFinance_Id(Finance_Id);
                    financeUtils.setAmount_Sign(Amount_Sign);
                    financeUtils.setDate(convertDate(Date));
                    financeUtils.setDescriptions(Descriptions);
                    financeUtils.setRide_Id(Ride_Id);
                    financeUtils.setShare_Meter_Id(Share_Meter_Id);
                    financeList.add(financeUtils);
                }
                // Ceiling division by the page size of ten: 0 entries give 0 pages, 10 give 1, and
                // 23 give 2 + 1 = 3.
                int pageCount = financeList.size() / 10;
                if (financeList.size() % 10 != 0) {
                    pageCount = pageCount + 1;
                }
                // With zero or one page both arrows are hidden. Otherwise the new adapter starts
                // on page 0, so only Next is shown.
                if (pageCount == 0 || pageCount == 1) {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                } else {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.VISIBLE);
                }

                // The list is split into pageCount pages of 10 entries each; the final argument is
                // true here and false in getRewards.
                FinancePagerAdapter adapter = new FinancePagerAdapter(this, financeList, pageCount, 10, true);
                vpFinance.setAdapter(adapter);
                indicator.setViewPager(vpFinance);
                // These click listeners are set again on each reload, replacing the earlier ones.
                // They move one page back or forward; the arrows are hidden at the ends.
                tvBack.setOnClickListener(v -> {
                    vpFinance.setCurrentItem(vpFinance.getCurrentItem() - 1);
                });
                tvNext.setOnClickListener(v -> {
                    vpFinance.setCurrentItem(vpFinance.getCurrentItem() + 1);
                });

                // Copied into a final local because the anonymous listener below captures it.
                final int finalPageCount = pageCount;
                // Keeps arrow visibility in step with swipes as well as taps. The first page hides
                // Back, the last page (finalPageCount - 1) hides Next, and pages in between show
                // both. For example, with 3 pages, selecting page 2 shows only Back.
                vpFinance.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (position == 0) {
                            tvBack.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        } else if (position == finalPageCount - 1) {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.INVISIBLE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Follows the same steps as getFinance, but for the REWARDS service. It reads the "Rewards"
     * array and Rewards_Total, and maps Reward_Id, Reward_Amount, Reward_Decription and
     * Reward_Date onto the same FinanceUtils setters. Paging and arrow handling are the same
     * ten-per-page logic, with false as the last adapter argument. Only JSONException is caught
     * here, while getFinance catches any Exception.
     */
    private void getRewards() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.REWARDS, params, true, response -> {
            try {
                JSONObject js = new JSONObject(response);
                JSONArray Arr = js.getJSONArray("Rewards");
                String Rewards_Total = js.getString("Rewards_Total");
                tvAmount.setText(getResources().getString(R.string.net_re_amt) + " " + Rewards_Total);
                ArrayList<FinanceUtils> financeList = new ArrayList<>();
                for (int i = 0; i < Arr.length(); i++) {
                    JSONObject obj = Arr.getJSONObject(i);
                    String Reward_Id = obj.getString("Reward_Id");
                    String Amount_Sign = obj.getString("Amount_Sign");
                    String Amount = obj.getString("Reward_Amount");
                    String Descriptions = obj.getString("Reward_Decription");
                    String Date = obj.getString("Reward_Date");
                    String Ride_Id = obj.getString("Ride_Id");
                    String Share_Meter_Id = obj.getString("Share_Meter_Id");
                    FinanceUtils financeUtils = new FinanceUtils();
                    financeUtils.setAmount(Amount);
                    financeUtils.setFinance_Id(Reward_Id);
                    financeUtils.setAmount_Sign(Amount_Sign);
                    financeUtils.setDate(convertDate(Date));
                    financeUtils.setDescriptions(Descriptions);
                    financeUtils.setRide_Id(Ride_Id);
                    financeUtils.setShare_Meter_Id(Share_Meter_Id);
                    financeList.add(financeUtils);
                }
                int pageCount = financeList.size() / 10;
                if (financeList.size() % 10 != 0) {
                    pageCount = pageCount + 1;
                }
                if (pageCount == 0 || pageCount == 1) {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                } else {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.VISIBLE);
                }

                FinancePagerAdapter adapter = new FinancePagerAdapter(this, financeList, pageCount, 10, false);
                vpFinance.setAdapter(adapter);
                indicator.setViewPager(vpFinance);
                tvBack.setOnClickListener(v -> {
                    vpFinance.setCurrentItem(vpFinance.getCurrentItem() - 1);
                });
                tvNext.setOnClickListener(v -> {
                    vpFinance.setCurrentItem(vpFinance.getCurrentItem() + 1);
                });

                final int finalPageCount = pageCount;
                vpFinance.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (position == 0) {
                            tvBack.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        } else if (position == finalPageCount - 1) {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.INVISIBLE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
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

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into day-first "dd-MM-yyyy", dropping the time.
     * Input that does not parse is logged and returns an empty string, so that entry shows a blank
     * date instead of stopping the list.
     */
    public String convertDate(String fromDate) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date outgoingDate = parser.parse(fromDate);
            SimpleDateFormat formatterID = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            return formatterID.format(outgoingDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
