/*
 * Shows the signed-in user a list of messages fetched from the server. For users whose stored type
 * is "Driver", it also keeps the screen awake and adds a five-column bottom navigation bar.
 * onCreate prepares the list and calls getMsg, which posts the access key and user id through
 * AsyncTaskImage. Its callback parses Message_Array into MessageUtils items, reformats each date
 * with convertDate, and installs a fresh MessageAdapter. The bottom bar is built in onResume, so
 * it is recreated each time the screen returns to the foreground.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Adapters.MessageAdapter;
import com.ixbera.app.DataUtils.MessageUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class MessageActivity extends AppCompatActivity {

    RecyclerView rvMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);
        // The user type is read from SharedPrefs and compared case-sensitively. Only the exact
        // string "Driver" sets the keep-screen-on flag; any other value leaves the normal screen
        // timeout.
        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rvMsg = findViewById(R.id.rvMsg);
        rvMsg.setHasFixedSize(true);
        rvMsg.setLayoutManager(new LinearLayoutManager(MessageActivity.this));
        // Turning off nested scrolling keeps the list out of any parent's nested scroll.
        // setHasFixedSize above lets RecyclerView assume adapter changes never resize the view
        // itself.
        rvMsg.setNestedScrollingEnabled(false);

        // Messages are requested once per creation; coming back through onResume does not fetch
        // them again.
        getMsg();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar is built here rather than in onCreate, so every resume installs a new adapter
        // and listener. Non-driver users never get one.
        if (new SharedPrefs(MessageActivity.this).getUserType().equals("Driver")) {
            setBottomLayout(this);
        }
    }

    private void setBottomLayout(final Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        // A span count of 5 lays out up to five items per row, matching positions 0 to 4 handled
        // below.
        rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
        rvBottom.setNestedScrollingEnabled(false);

        BottomAdapterDriver bottomAdapterDriver = new BottomAdapterDriver(context, 2);
        rvBottom.setAdapter(bottomAdapterDriver);

        bottomAdapterDriver.setListener(new BottomAdapterDriver.OnBottomListener() {
            @Override
            public void OnBottomClick(int position) {
                // Position 0 restarts the driver home in a cleared task and finishes this
                // activity, so back cannot return here. Positions 1, 3 and 4 open their screen on
                // top of this one, and 2 does nothing.
                if (position == 0) {
                    Intent intent = new Intent(context, DriverMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 1) {
                    Intent intent = new Intent(context, TripEarningActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    // already on this screen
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

    private void getMsg() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", new SharedPrefs(MessageActivity.this).getUserId());

        // The form map carries the access key and the stored user id; the response arrives as a
        // raw string in the callback below.
        new AsyncTaskImage(MessageActivity.this, Services.GET_MSG, map, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    // Any parse failure, such as a missing Message_Array or a non-object element,
                    // goes to the catch, which shows a toast and installs no adapter.
                    JSONObject object = new JSONObject(response);
                    JSONArray Message_Array = object.getJSONArray("Message_Array");
                    ArrayList<MessageUtils> messageList = new ArrayList<>();
                    for (int i = 0; i < Message_Array.length(); i++) {
                        JSONObject msgObj = Message_Array.getJSONObject(i);
                        // optString returns an empty string for a missing key, so one absent field
                        // blanks that value instead of aborting the whole list.
                        String Message_Id = msgObj.optString("Message_Id");
                        String Title = msgObj.optString("Title");
                        String Image = msgObj.optString("Image");
                        String Message = msgObj.optString("Message");
                        String Date = msgObj.optString("Date");

                        MessageUtils msgUtils = new MessageUtils();
                        msgUtils.setMessage_Id(Message_Id);
                        // Image is joined to the MSG_IMAGES base, so an empty Image leaves just
                        // the base string.
                        msgUtils.setImage(Services.MSG_IMAGES + Image);
                        // A date that fails to parse becomes an empty string rather than dropping
                        // the message.
                        msgUtils.setDate(convertDate(Date));
                        msgUtils.setMessage(Message);
                        msgUtils.setTitle(Title);
                        messageList.add(msgUtils);
                    }

                    // A new adapter is built from the complete list, replacing whatever the view
                    // held before.
                    MessageAdapter msgAdapter = new MessageAdapter(MessageActivity.this, messageList);
                    rvMsg.setAdapter(msgAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MessageActivity.this, "Unable to load messages", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads text in the yyyy-MM-dd HH:mm:ss pattern and writes it as dd MMM yyyy. The day and year
     * digits carry over, the month number becomes a three-letter English abbreviation, and the
     * time of day is dropped. Null or non-matching input throws inside the try and yields an empty
     * string.
     */
    public String convertDate(String inputDate) {
        try {
            // Locale.ENGLISH on both formats keeps parsing and month names independent of the
            // device language.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = df.parse(inputDate);

            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            return format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
