/*
 * Lists a user's trips or scheduled bookings in a vertical RecyclerView, with a date header on
 * some rows. onCreate reads the intent extras and picks one of three loads. Driver_Id "0" with
 * Book_Later true loads the signed-in user's scheduled bookings. Driver_Id "0" without it loads
 * the signed-in user's requests. Any other Driver_Id loads that id's requests under the passed
 * Category. Each loader builds a list of RequestUtils and a header list of the same length, then
 * hands both to TripHistoryAdapter. The two convertDate overloads reformat server timestamps and
 * return "" when parsing fails.
 */
package com.ixbera.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixbera.app.Adapters.TripHistoryAdapter;
import com.ixbera.app.DataUtils.RequestUtils;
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

public class TripHistoryActivity extends AppCompatActivity {
    TextView tvTitle;
    RecyclerView rcTripHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);

        // Callers must pass Driver_Id, because getStringExtra returns null when it is absent and
        // the equals check below needs a value.
        String Driver_Id = getIntent().getStringExtra("Driver_Id");
        String Category = getIntent().getStringExtra("Category");
        Boolean Book_Later = getIntent().getBooleanExtra("Book_Later", false);

        rcTripHistory = findViewById(R.id.rcTripHistory);
        tvTitle = findViewById(R.id.tvTitle);

        rcTripHistory.setHasFixedSize(true);
        rcTripHistory.setLayoutManager(new LinearLayoutManager(this));
        rcTripHistory.setNestedScrollingEnabled(false);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        // The title shows the schedule label for bookings and the history label for everything
        // else.
        tvTitle.setText(Book_Later ? getString(R.string.schedule_trip) : getString(R.string.trip_history));

        if (Driver_Id.equals("0")) {
            if (Book_Later) {
                getBookLater();
            } else {
                // For the signed-in user, the stored user type is sent as Category and the
                // adapter's User flag is true. Requests for another id pass false.
                getRequests(new SharedPrefs(this).getUserType(), new SharedPrefs(this).getUserId(), true);
            }
        } else {
            getRequests(Category, Driver_Id, false);
        }
    }

    /**
     * Posts Category and Driver_Id (sent as User_Id) to REQUEST_LIST and reads the "Requests"
     * array. User is only forwarded to the adapter. Any exception while parsing skips setting an
     * adapter, so the list stays empty.
     */
    private void getRequests(String Category, String Driver_Id, Boolean User) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Category", Category);
        params.put("User_Id", Driver_Id);

        new AsyncTaskImage(this, Services.REQUEST_LIST, params, true, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("Requests");

                ArrayList<RequestUtils> requestUtilsList = new ArrayList<>();
                ArrayList<String> stringList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject reqObject = jsonArray.getJSONObject(i);

                    String Open_Type = reqObject.getString("Open_Type");
                    String Ride_Id = reqObject.getString("Ride_Id");
                    String Ride_Code = reqObject.getString("Ride_Code");
                    String Start_Time = reqObject.getString("Start_Time");
                    String Stop_Time = reqObject.getString("Stop_Time");
                    String Price = reqObject.getString("Price");
                    String Pick_Address = reqObject.getString("Pick_Address");
                    String Drop_Address = reqObject.getString("Drop_Address");
                    String Payment_Type = reqObject.getString("Payment_Type");

                    RequestUtils requestUtils = new RequestUtils();
                    requestUtils.setRequest_Id(Ride_Id);
                    requestUtils.setOpen_Type(Open_Type);
                    requestUtils.setRide_Code(Ride_Code);
                    // Start and stop become 12-hour clock times ("hh:mm:ss a"), and the date part
                    // is dropped from the row itself.
                    requestUtils.setStart_Time(convertDate(Start_Time, false));
                    requestUtils.setStop_Time(convertDate(Stop_Time, false));
                    requestUtils.setPick_Locations(Pick_Address);
                    requestUtils.setDrop_Locations(Drop_Address);
                    requestUtils.setEstimated_Price(Price);
                    requestUtils.setPayment_Type(Payment_Type);
                    requestUtilsList.add(requestUtils);

                    // date header only for the first trip of each day
                    String startDate = convertDate(Start_Time, true);
                    // contains searches the whole header list, not just the previous row, so a
                    // repeated day gets an empty header even when other days came between. For
                    // example, rows on days A, B, A get headers A, B and "".
                    if (stringList.contains(startDate)) {
                        stringList.add("");
                    } else {
                        // A Start_Time that fails to parse gives "" here as well, so such rows
                        // never get a header.
                        stringList.add(startDate);
                    }
                }

                TripHistoryAdapter tripHistoryAdapter = new TripHistoryAdapter(this, requestUtilsList, stringList, User);
                rcTripHistory.setAdapter(tripHistoryAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the stored user type and id to BOOK_LATER_LIST and reads the "Book_Later" array. Each
     * booking is stored as a RequestUtils with Open_Type "Book_Later", Ride_Code "0" and blank
     * start and stop times. The adapter's User flag is false.
     */
    private void getBookLater() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Category", new SharedPrefs(this).getUserType());
        params.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.BOOK_LATER_LIST, params, true, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("Book_Later");

                ArrayList<RequestUtils> requestUtilsList = new ArrayList<>();
                ArrayList<String> stringList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject reqObject = jsonArray.getJSONObject(i);

                    String Book_Later_Id = reqObject.getString("Book_Later_Id");
                    String Booked_Date = reqObject.getString("Booked_Date");
                    String Estimated_Price = reqObject.getString("Estimated_Price");
                    String Pick_Locations = reqObject.getString("Pick_Locations");
                    String Drop_Locations = reqObject.getString("Drop_Locations");
                    String Payment_Type = reqObject.getString("Payment_Type");

                    RequestUtils requestUtils = new RequestUtils();
                    requestUtils.setRequest_Id(Book_Later_Id);
                    requestUtils.setOpen_Type("Book_Later");
                    requestUtils.setRide_Code("0");
                    requestUtils.setStart_Time("");
                    requestUtils.setStop_Time("");
                    requestUtils.setPick_Locations(Pick_Locations);
                    requestUtils.setDrop_Locations(Drop_Locations);
                    requestUtils.setEstimated_Price(Estimated_Price);
                    requestUtils.setPayment_Type(Payment_Type);
                    requestUtilsList.add(requestUtils);

                    // The one-argument overload keeps the time of day, and the duplicate check
                    // compares the whole string. So two bookings on the same day at different
                    // times each get their own header, and only identical date-times share one.
                    String bookDate = convertDate(Booked_Date);
                    if (stringList.contains(bookDate)) {
                        stringList.add("");
                    } else {
                        stringList.add(bookDate);
                    }
                }

                TripHistoryAdapter tripHistoryAdapter = new TripHistoryAdapter(this, requestUtilsList, stringList, false);
                rcTripHistory.setAdapter(tripHistoryAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss". isDate true returns "dd MMM yyyy", and false returns a 12-hour
     * "hh:mm:ss a" time. The English locale fixes month names and the AM/PM markers whatever the
     * device language.
     */
    public String convertDate(String convertTime, boolean isDate) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date value = simpleDateFormat.parse(convertTime);

            return isDate ? new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(value) : new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH).format(value);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Takes the same input format but returns the date together with the 24-hour time, "dd MMM
     * yyyy HH:mm:ss". It returns "" if parsing fails.
     */
    public String convertDate(String convertTime) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date value = simpleDateFormat.parse(convertTime);

            return new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(value);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
