/*
 * Lets the user cancel a ride request and send a reason to the server. On creation it reads the
 * request ids from the launching intent, wires the views and fetches the list of preset reasons
 * for the current user type. The Cancel button joins the typed text with the ticked presets and
 * sends them through one of two status calls, picked by whether Request_Id is "0". Both status
 * calls open the driver or rider home screen on success and close this screen.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbera.app.Adapters.CancelAdapter;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class CancelActivity extends AppCompatActivity {
    /**
     * Free-text reason; its length is mirrored in tvReasonCount on every edit.
     */
    EditText edtReason;
    TextView tvReasonCount;
    RecyclerView rvCancel;
    Button btnCancelTrip;

    /**
     * Parallel lists filled together in getReasons: cancelList.get(i) is a reason label and
     * selectList.get(i) says whether it is ticked. Both stay null until the reasons response
     * arrives.
     */
    ArrayList<String> cancelList;
    ArrayList<Boolean> selectList;

    /**
     * Read from the intent extras. A Request_Id of "0" sends the cancel to the share-request
     * endpoint, using Share_Request_Id instead.
     */
    String Request_Id, Share_Request_Id;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);
        // Drivers keep the screen awake here, as on CoUsersActivity.
        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Request_Id = getIntent().getStringExtra("Request_Id");
        Share_Request_Id = getIntent().getStringExtra("Share_Request_Id");

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        edtReason = findViewById(R.id.edtReason);
        tvReasonCount = findViewById(R.id.tvReasonCount);
        rvCancel = findViewById(R.id.rvCancel);
        btnCancelTrip = findViewById(R.id.btnCancelTrip);

        edtReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole current text rather than the change arguments, so the counter
                // always shows the full length. For example, 37 characters shows "37 / 120". The
                // 120 is only shown here; nothing in this listener limits the input.
                int count_ = edtReason.getText().toString().length();
                tvReasonCount.setText(count_ + " / 120");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rvCancel.setHasFixedSize(true);
        rvCancel.setLayoutManager(new LinearLayoutManager(this));
        rvCancel.setNestedScrollingEnabled(false);

        btnCancelTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is the trimmed text followed by ",label" for each ticked preset. For
                // example, text "Late" with presets [A, B, C] ticked [true, false, true] gives
                // "Late,A,C". Empty text with only A ticked gives ",A".
                StringBuilder reason = new StringBuilder(edtReason.getText().toString().trim());
                // The null check lets a tap before the reasons have loaded send just the typed
                // text. selectList is indexed by the same i because both lists are built in the
                // same loop.
                for (int i = 0; cancelList != null && i < cancelList.size(); i++) {
                    if (selectList.get(i)) {
                        reason.append(",");
                        reason.append(cancelList.get(i));
                    }
                }

                // Any id other than "0" is treated as a normal request; "0" switches to the
                // shared-request call.
                if (!Request_Id.equals("0")) {
                    changeRequestStatus(Request_Id, reason.toString());
                } else {
                    changeShareRequestStatus(Share_Request_Id, reason.toString());
                }
            }
        });

        getReasons();
    }

    /**
     * Asks the server for reasons matching the user type, such as "Driver". Each string in the
     * response's "Reason" array becomes one entry.
     */
    private void getReasons() {
        HashMap<String, String> post = new HashMap<>();
        post.put("Accesskey", Services.Accesskey);
        post.put("Category", new SharedPrefs(CancelActivity.this).getUserType());
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(CancelActivity.this, Services.CANCEL_REASON, post,
                true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray reason = jsonObject.getJSONArray("Reason");

                    // The lists are replaced rather than appended to, so a second response would
                    // not duplicate entries.
                    cancelList = new ArrayList<>();
                    selectList = new ArrayList<>();
                    for (int i = 0; i < reason.length(); i++) {
                        cancelList.add(reason.getString(i));
                        // Only the first reason starts ticked. With three reasons, selectList
                        // becomes [true, false, false].
                        selectList.add(i == 0);
                    }
                    // The adapter gets both lists and the RecyclerView. The click handler reads
                    // selectList when the button is pressed, so it sends whatever selection the
                    // list holds at that moment.
                    CancelAdapter adapter = new CancelAdapter(CancelActivity.this, cancelList, selectList, rvCancel);
                    rvCancel.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void changeRequestStatus(String request_id, String reason) {
        // The user type is read once, before the request, and the callback uses the same value to
        // choose the home screen.
        String Category = new SharedPrefs(CancelActivity.this).getUserType();
        HashMap<String, String> post = new HashMap<>();
        post.put("Accesskey", Services.Accesskey);
        post.put("Request_Id", request_id);
        post.put("Cancel_Reason", reason);
        // Cancelling is sent as a status change to "Reject" together with the reason and category.
        post.put("Request_Status", "Reject");
        post.put("Category", Category);
        // Log the request without the access key
        HashMap<String, String> logged = new HashMap<>(post);
        logged.remove("Accesskey");
        Log.e("post", logged.toString());
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(CancelActivity.this, Services.CHANGE_REQUEST_STATUS, post,
                true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    Log.e("update_Request", result);
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a "Status" of "1" leaves the screen. Any other value keeps the user
                    // here and shows no message.
                    if (jsonObject.getString("Status").equals("1")) {
                        Intent homeIntent;
                        if (Category.equals("Driver")) {
                            homeIntent = new Intent(CancelActivity.this, DriverMainActivity.class);
                        } else {
                            homeIntent = new Intent(CancelActivity.this, MainActivity.class);
                        }
                        // CLEAR_TASK together with NEW_TASK starts the home screen as the root of
                        // a fresh task, so Back cannot return to this cancelled trip.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(homeIntent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors changeRequestStatus, but sends Share_Request_Id to the share endpoint and does not
     * log the posted fields.
     */
    private void changeShareRequestStatus(String Share_Request_Id, String reason) {
        String Category = new SharedPrefs(CancelActivity.this).getUserType();
        HashMap<String, String> post = new HashMap<>();
        post.put("Accesskey", Services.Accesskey);
        post.put("Share_Request_Id", Share_Request_Id);
        post.put("Cancel_Reason", reason);
        post.put("Request_Status", "Reject");
        post.put("Category", Category);
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(CancelActivity.this,
                Services.CHANGE_SHARE_REQUEST_STATUS, post,
                true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    Log.e("update_Request", result);
                    JSONObject jsonObject = new JSONObject(result);
                    // Same rule as the normal path: only "1" opens the home screen and closes this
                    // one.
                    if (jsonObject.getString("Status").equals("1")) {
                        Intent intent;
                        if (Category.equals("Driver")) {
                            intent = new Intent(CancelActivity.this, DriverMainActivity.class);
                        } else {
                            intent = new Intent(CancelActivity.this, MainActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
