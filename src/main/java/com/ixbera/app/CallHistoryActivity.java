/*
 * Shows the logged-in user's call log when launched with type "call"; any other type shows the
 * contact layout and loads nothing. getCalls posts the user id to CALL_LIST and turns each
 * Call_Log entry into a CallUtils row for CallAdapter. For drivers, the window is kept on, and
 * onResume rebuilds a five-column bottom menu that links to other driver screens.
 */
package com.ixbera.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Adapters.CallAdapter;
import com.ixbera.app.DataUtils.CallUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallHistoryActivity extends AppCompatActivity {

    RecyclerView rvCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
        // The keep-screen-on flag is added only when the stored user type is exactly "Driver".
        if (new SharedPrefs(this).getUserType().equals("Driver"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The type extra is required: when it is absent, the equals call below throws on null.
        String type = getIntent().getStringExtra("type");
        TextView tvTitle = findViewById(R.id.tvTitle);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        rvCall = findViewById(R.id.rvCall);
        rvCall.setHasFixedSize(true);
        rvCall.setLayoutManager(new LinearLayoutManager(this));

        if (type.equals("call")) {
            tvTitle.setText(getResources().getString(R.string.call_history));
            findViewById(R.id.layoutCall).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutContact).setVisibility(View.GONE);
            getCalls();
        } else {
            findViewById(R.id.layoutCall).setVisibility(View.GONE);
            findViewById(R.id.layoutContact).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom menu is rebuilt on every resume, so each return to this screen gets a new
        // adapter and listener.
        if (new SharedPrefs(CallHistoryActivity.this).getUserType().equals("Driver"))
            setBottomLayout(CallHistoryActivity.this);
    }

    private void setBottomLayout(Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
        rvBottom.setNestedScrollingEnabled(false);
        BottomAdapterDriver bottomAdapter = new BottomAdapterDriver(context, 100);
        rvBottom.setAdapter(bottomAdapter);
        bottomAdapter.setListener(pos -> {
            // Position 0 clears the task, restarts DriverMainActivity and finishes this screen.
            // Positions 1 to 3 open their screens on top of this one, and any other position does
            // nothing.
            if (pos == 0) {
                Intent intent = new Intent(context, DriverMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (pos == 1) {
                startActivity(new Intent(context, TripEarningActivity.class));
            } else if (pos == 2) {
                startActivity(new Intent(context, MessageActivity.class));
            } else if (pos == 3) {
                startActivity(new Intent(context, RatingActivity.class));
            }
        });
    }

    public void getCalls() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Login_User_Id", new SharedPrefs(CallHistoryActivity.this).getUserId());

        new AsyncTaskImage(CallHistoryActivity.this, Services.CALL_LIST, map, true, (res) -> {
            try {
                Log.e("res", res);
                JSONObject jsonObject = new JSONObject(res);
                // Each entry needs all five keys. A missing key, or a response that is not JSON,
                // ends in the catch with no adapter set, so the list stays empty instead of
                // showing partial rows.
                JSONArray jsonArray = jsonObject.getJSONArray("Call_Log");
                ArrayList<CallUtils> callList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject callObject = jsonArray.getJSONObject(i);
                    String Call_Log_Id = callObject.getString("Call_Log_Id");
                    String Status = callObject.getString("Status");
                    String Date_Time = callObject.getString("Date_Time");
                    String User_Id = callObject.getString("User_Id");
                    String User_Name = callObject.getString("User_Name");

                    CallUtils utils = new CallUtils();
                    utils.setCall_Log_Id(Call_Log_Id);
                    utils.setDate_Time(Date_Time);
                    utils.setStatus(Status);
                    utils.setUser_Id(User_Id);
                    utils.setUser_Name(User_Name);
                    callList.add(utils);
                }

                CallAdapter adapter = new CallAdapter(CallHistoryActivity.this, callList);
                rvCall.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
