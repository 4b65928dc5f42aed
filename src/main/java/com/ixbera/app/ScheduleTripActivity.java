/*
 * Lets a user set up or deactivate a scheduled shared ride: a trip name, date, time, seat count,
 * pick and drop points and any stops between them, posted to a ride-sharing service. On start it
 * asks the server whether the user has a share vehicle; if so it loads the vehicle and the user's
 * saved rides into two spinners, otherwise it shows a one-button notice that leaves the screen.
 * Choosing a saved ride fills the form from it, and a ride the server reports as registered locks
 * the form and offers only deactivation. Stops are picked on a separate screen, come back through
 * onActivityResult, and are turned into readable addresses with the platform Geocoder. On confirm
 * the inputs are checked in order, a road-free great-circle distance is summed through pick, every
 * stop and drop, and everything is posted; a status of "1" restarts the driver home screen with a
 * cleared task.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Adapters.ScheduleAdapter;
import com.ixbera.app.Adapters.ShareDropAdapter;
import com.ixbera.app.DataUtils.ShareUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form screen for scheduling a shared trip; the fields below hold both the views and the trip
 * being edited, and the spinner listener, the stop picker result and the confirm handler all read
 * and replace the same pick, drop and stop state.
 */
@SuppressLint("SetTextI18n")
public class ScheduleTripActivity extends AppCompatActivity {

    /**
     * Tapping this row opens the stop picker; enableAll(false) disables it so a locked ride's
     * stops can't be changed.
     */
    LinearLayout layoutLegs;
    /**
     * Lists the intermediate stops through a ScheduleAdapter, which is rebuilt each time the stops
     * change.
     */
    RecyclerView rvLegs;

    EditText edtTripName;
    TextView tvDate, tvTime, tvPickAddress, tvDropAddress, tvDistance, tvInfo,tvInfo1;
    Spinner spSeats,spRide;
    /**
     * Null until a point is chosen or a saved ride with non-empty coordinates is selected;
     * makeRideData refuses to post while either is null.
     */
    LatLng pickLatLng, dropLatLng;
    /**
     * Readable address for each stop, kept index-aligned with legsArrayList so stop i's
     * coordinates and address go out together in Legs_Location[i].
     */
    ArrayList<String> addressList;
    /**
     * Intermediate stops in travel order between pick and drop; empty means a direct pick-to-drop
     * trip.
     */
    ArrayList<LatLng> legsArrayList;

    Button btnConfirm, btnCancel,btnDeActive;

    /**
     * Request code tying the stop picker's result back to onActivityResult; any other code is
     * ignored there.
     */
    private static final int REQUEST_SELECT_LATLNG = 105;
    /**
     * Id of the saved ride the server reports as registered, set only when that id is found in the
     * loaded list; it is the only ride id sent when deactivating, and stays empty otherwise.
     */
    String Sel_Share_Ride_Id="";
    /**
     * Saved rides in server order; spinner row i+1 shows entry i because row 0 is the "Select"
     * placeholder.
     */
    ArrayList<ShareUtils> shareUtilsList=new ArrayList<>();

    /**
     * Wires the views and listeners, then starts the server checks that decide what the form may
     * do.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        findViewById(R.id.ivBack).setOnClickListener(view -> {
            onBackPressed();
        });

        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);
        spSeats = findViewById(R.id.spSeats);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        rvLegs = findViewById(R.id.rvLegs);
        layoutLegs = findViewById(R.id.layoutLegs);
        tvDistance = findViewById(R.id.tvDistance);
        edtTripName = findViewById(R.id.edtTripName);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        tvInfo = findViewById(R.id.tvInfo);
        tvInfo1 = findViewById(R.id.tvInfo1);
        spRide = findViewById(R.id.spRide);
        btnDeActive = findViewById(R.id.btnDeActive);

        legsArrayList = new ArrayList<>();

        // Date and time are only set through pickers, so their text is always in the formats
        // makeRideData posts.
        tvDate.setOnClickListener(v -> {
            openCalender();
        });
        tvTime.setOnClickListener(v -> {
            openTimePicker();
        });

        // Nested scrolling is turned off so the stop list scrolls with the outer page rather than
        // on its own.
        rvLegs.setHasFixedSize(true);
        rvLegs.setLayoutManager(new LinearLayoutManager(this));
        rvLegs.setNestedScrollingEnabled(false);

        // The current pick, drop and stops are handed over so the picker starts from what is
        // already chosen; all three come back replaced in onActivityResult.
        layoutLegs.setOnClickListener(v -> {
            Intent legsIntent = new Intent(ScheduleTripActivity.this, ScheduleSelectActivity.class);
            legsIntent.putExtra("Pick_LatLng", pickLatLng);
            legsIntent.putExtra("Drop_LatLng", dropLatLng);
            legsIntent.putExtra("Legs_Array", legsArrayList);
            startActivityForResult(legsIntent, REQUEST_SELECT_LATLNG);
        });
        btnCancel.setOnClickListener(view -> {
            onBackPressed();
        });
        btnConfirm.setOnClickListener(v -> {
            makeRideData();
        });

        // Starts the load chain: the vehicle check runs first and only a status of "1" goes on to
        // fetch saved rides and fill the spinners.
        checkShareVehicle(ScheduleTripActivity.this);

        // The schedule gap is read from stored preferences and shown as the furthest ahead a ride
        // may be scheduled; it is not used to limit the pickers.
        SharedPrefs sharedPrefs = new SharedPrefs(ScheduleTripActivity.this);
        String Share_Ride_Schedule_Gap = sharedPrefs.getDataPage1("Share_Ride_Schedule_Gap");
        tvInfo.setText(getString(R.string.sch_upto) + " " + Share_Ride_Schedule_Gap + " Hours " + getString(R.string.hours_sh));

        // Deactivation goes through a Yes/No confirmation before anything is sent.
        btnDeActive.setOnClickListener(view -> {
            showPopup(false, getString(R.string.sch_deactive));
        });
    }

    /**
     * Shows a message dialog in one of two modes: showOK true gives a single "Ok" that leaves the
     * screen, false gives Yes/No where Yes posts a deactivation request for Sel_Share_Ride_Id.
     */
    private void showPopup(boolean showOK, String informgationMsg) {

            LayoutInflater inflaterView = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View quitView = inflaterView.inflate(R.layout.popup_share, null);

            final Dialog dialog = new Dialog(ScheduleTripActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so the back key or an outside touch can't dismiss it; only the
            // buttons close it.
            dialog.setCancelable(false);
            dialog.setContentView(quitView);

            TextView tvInfo = quitView.findViewById(R.id.tvInfo);
            Button btnYes = quitView.findViewById(R.id.btnYes);
            Button btnNo = quitView.findViewById(R.id.btnNo);

            tvInfo.setText(informgationMsg);

            btnNo.setVisibility(showOK ? View.GONE : View.VISIBLE);
            btnYes.setText(showOK ? "Ok" : "Yes");

            btnYes.setOnClickListener(v -> {
                dialog.dismiss();
                dialog.cancel();

                // The deactivation request carries only the access key, ride id and user id, sent
                // to the same add-ride service that insertShareRide uses for new rides.
                if (!showOK) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accesskey", Services.Accesskey);
                    params.put("Share_Ride_Id", Sel_Share_Ride_Id);
                    params.put("User_Id", new SharedPrefs(ScheduleTripActivity.this).getUserId());
                    insertShareRide(params);
                } else {
                    onBackPressed();
                }
            });
            btnNo.setOnClickListener(v -> {
                dialog.dismiss();
                dialog.cancel();
            });
            dialog.show();
        }

    /**
     * Switches the form between editable (true) and locked to a registered ride (false); Confirm
     * and Deactivate swap visibility so exactly one of them is shown.
     */
    private void enableAll(boolean status) {

        spRide.setEnabled(status);
        layoutLegs.setEnabled(status);
        edtTripName.setEnabled(status);
        tvDate.setEnabled(status);
        tvTime.setEnabled(status);
        spSeats.setEnabled(status);
        btnConfirm.setVisibility(status ? View.VISIBLE : View.GONE);
        btnDeActive.setVisibility(status ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes the stop picker's result, replacing pick, drop and stops, geocoding each into an
     * address, and rebuilding the stop list adapter with them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_LATLNG && resultCode == RESULT_OK) {
            pickLatLng = data.getParcelableExtra("Pick_LatLng");
            dropLatLng = data.getParcelableExtra("Drop_LatLng");
            legsArrayList = data.getParcelableArrayListExtra("Legs_Array");

            // Pick or drop may come back null; the labels are then left as they were.
            if (pickLatLng != null)
                tvPickAddress.setText(getAddressFromLatLng(pickLatLng));

            if (dropLatLng != null)
                tvDropAddress.setText(getAddressFromLatLng(dropLatLng));

            // A fresh list is built so addresses match the newly returned stops index for index.
            addressList = new ArrayList<>();
            for (int i = 0; i < legsArrayList.size(); i++)
                addressList.add(getAddressFromLatLng(legsArrayList.get(i)));

            // The adapter also gets the pick and drop points and the distance label along with the
            // stops.
            ScheduleAdapter adapter = new ScheduleAdapter(ScheduleTripActivity.this, addressList, legsArrayList, rvLegs, pickLatLng, dropLatLng, tvDistance);
            rvLegs.setAdapter(adapter);
        }
    }

    /**
     * Turns coordinates into one address string from the first Geocoder match; any failure,
     * including no match, gives an empty string instead of an exception.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(ScheduleTripActivity.this, Locale.getDefault());

            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

            // getMaxAddressLineIndex is the last line index, so 0 means a single line; that case
            // appends locality, admin area and country plus postal code to build a fuller string.
            int maxLines = addresses.get(0).getMaxAddressLineIndex();
            if (maxLines == 0) {
                return addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
            } else {
                StringBuilder completeAdress = new StringBuilder();
                for (int i = 0; i <= maxLines; i++) {
                    completeAdress.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex())
                        completeAdress.append(", ");
                }
                return completeAdress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Shows a date picker starting today and writes the chosen date into tvDate as "yyyy-MM-dd".
     */
    public void openCalender() {
        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(ScheduleTripActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The picker's month is zero-based like Calendar's, so it is passed through
                // unchanged; month 0 formats as "01".
                newDate.set(year, monthOfYear, dayOfMonth);
                String date = "" + dateFormatter.format(newDate.getTime());
                tvDate.setText(date);
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Setting the minimum one second before now keeps today selectable while ruling out past
        // days.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    /**
     * Shows a 24-hour time picker starting at the current time and writes "HH:mm:00" into tvTime;
     * hour 9, minute 5 becomes "09:05:00".
     */
    public void openTimePicker() {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        new TimePickerDialog(ScheduleTripActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                String timeString = String.format(Locale.ENGLISH, "%02d:%02d", selectedHour, selectedMinute);
                tvTime.setText(timeString + ":00");
            }
        }, hour, minute, true).show();
    }

    /**
     * Posts the given parameters to the add-ride service and toasts the server's Message; only
     * status "1" leaves for DriverMainActivity, with the task cleared so back won't return here.
     * Used for both new rides and deactivation.
     */
    private void insertShareRide(HashMap<String, String> params) {
        new AsyncTaskImage(ScheduleTripActivity.this, Services.ADD_SHARE_RIDE, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String Status = object.getString("Status");
                    String Message = object.getString("Message");

                    Toast.makeText(ScheduleTripActivity.this, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        Intent intent = new Intent(ScheduleTripActivity.this, DriverMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the form in a fixed order, showing a toast for the first missing piece and returning;
     * when all pass, builds the request and posts it.
     */
    private void makeRideData() {
        String tripName = edtTripName.getText().toString().trim();
        String sDate = tvDate.getText().toString();
        String sTime = tvTime.getText().toString();

        String selSeat="";
        // getSelectedItem returns null when the seat spinner is empty (a vehicle with no seats),
        // and toString then throws; the catch leaves selSeat empty.
        try {
            selSeat = spSeats.getSelectedItem().toString();
        }catch (Exception e){

        }
        String sPickAddress = tvPickAddress.getText().toString();
        String sDropAddress = tvDropAddress.getText().toString();

        if (tripName.equals("")) {
            Toast.makeText(ScheduleTripActivity.this, "Please provide trip name", Toast.LENGTH_LONG).show();
        } else if (sDate.equals("")) {
            Toast.makeText(ScheduleTripActivity.this, "Please provide trip date", Toast.LENGTH_LONG).show();
        } else if (sTime.equals("")) {
            Toast.makeText(ScheduleTripActivity.this, "Please provide trip time", Toast.LENGTH_LONG).show();
        } else if (pickLatLng == null) {
            Toast.makeText(ScheduleTripActivity.this, "Please provide trip pick location", Toast.LENGTH_LONG).show();
        } else if (dropLatLng == null) {
            Toast.makeText(ScheduleTripActivity.this, "Please provide trip drop location", Toast.LENGTH_LONG).show();
        } else {
            LatLng legsLatLng, nextLegsLatLng;
            // Index of the last stop; only read when there is at least one stop, so -1 for an
            // empty list is never used.
            int legsSize = legsArrayList.size() - 1;
            double legsDistance = 0.0;
            HashMap<String, String> params = new HashMap<>();

            // Distance is summed along the route: pick to first stop, each stop to the next, last
            // stop to drop, or pick straight to drop with no stops. With stops L0 and L1 it is
            // d(pick,L0)+d(L0,L1)+d(L1,drop).
            if (legsArrayList.size() != 0)
                legsDistance += calculateDistance(pickLatLng, legsArrayList.get(0));
            else
                legsDistance += calculateDistance(pickLatLng, dropLatLng);

            // Each stop becomes its own indexed parameter "Legs_Location[i]" with the value
            // "latitude|longitude**address".
            for (int i = 0; i < legsArrayList.size(); i++) {
                // Legs - Location ( Latitude | Longitude ** Address )
                String legsLocation = String.valueOf(legsArrayList.get(i).latitude) + "|" + String.valueOf(legsArrayList.get(i).longitude) + "**" + addressList.get(i);

                params.put("Legs_Location[" + i + "]", legsLocation);

                // Stop 0 has no earlier stop, so the stop-to-stop distance starts at i = 1 and
                // adds the stretch from stop i-1.
                if (i != 0) {
                    nextLegsLatLng = legsArrayList.get(i - 1);
                    legsLatLng = legsArrayList.get(i);
                    legsDistance += calculateDistance(nextLegsLatLng, legsLatLng);
                }
            }

            if (legsArrayList.size() != 0) {
                legsLatLng = legsArrayList.get(legsSize);
                legsDistance += calculateDistance(legsLatLng, dropLatLng);
            }

            params.put("Accesskey", Services.Accesskey);
            params.put("User_Id", new SharedPrefs(ScheduleTripActivity.this).getUserId());

            params.put("Trip_Name", tripName);
            params.put("Start_Date", sDate);
            params.put("Start_Time", sTime);
            params.put("Seats_Offer", selSeat);
            params.put("Start_Latitude", String.valueOf(pickLatLng.latitude));
            params.put("Start_Longitude", String.valueOf(pickLatLng.longitude));
            params.put("Start_Address", sPickAddress);
            params.put("Stop_Latitude", String.valueOf(dropLatLng.latitude));
            params.put("Stop_Longitude", String.valueOf(dropLatLng.longitude));
            params.put("Stop_Address", sDropAddress);
            // Each stretch is already rounded by calculateDistance, and the sum is rounded once
            // more so no float noise reaches the server.
            params.put("Estimate_Distance", String.valueOf(roundDecimal(legsDistance)));

            insertShareRide(params);
        }
    }

    // Haversine distance in kilometres, rounded to two decimals
    private Double calculateDistance(LatLng startLatLng, LatLng endLatLng) {
        try {
            double earthRadius = 6371;
            double p1Lat = startLatLng.latitude;
            double p1Lng = startLatLng.longitude;

            double p2Lat = endLatLng.latitude;
            double p2Lng = endLatLng.longitude;

            double dLat = Math.toRadians(p2Lat - p1Lat);
            double dLng = Math.toRadians(p2Lng - p1Lng);

            double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
                    Math.cos(Math.toRadians(p1Lat)) * Math.cos(Math.toRadians(p2Lat)) *
                            Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);

            // 2·asin(√a) is the central angle; a stays in [0, 1] for valid coordinates.
            double c = 2.0 * Math.asin(Math.sqrt(a));

            double distance = earthRadius * c / 1;
            return roundDecimal(distance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * Rounds to two decimals, halves going up; new BigDecimal(double) keeps the exact binary
     * value, so 3.14159 gives 3.14 but 2.675, stored just below, gives 2.67.
     */
    private double roundDecimal(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * Loads the user's vehicle and saved rides, fills the seat and ride spinners, decides whether
     * the form is locked, then attaches the ride spinner listener that copies a chosen ride into
     * the form.
     */
    private void getShareRide() {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(ScheduleTripActivity.this).getUserId());

        new AsyncTaskImage(ScheduleTripActivity.this, Services.GET_SHARE_RIDE,params, true,
                response -> {
                    try {
                        Log.e("msg",response);
                        JSONObject object = new JSONObject(response);
                        // Driver_Data gives the registered ride id, vehicle name, registration
                        // number and seat count; any missing key throws and goes to the error
                        // toast below.
                        JSONObject dataObject=object.getJSONObject("Driver_Data");
                        String Reg_id=dataObject.getString("_Share_Ride_Id");
                        String Vehicle_Reg_Number=dataObject.getString("Vehicle_Reg_Number");
                        String Vehicle_Name=dataObject.getString("Vehicle_Name");
                        String driverSeat=dataObject.getString("Seats");
                        // Seat options run from the vehicle's count down to 1, so "4" gives 4, 3,
                        // 2, 1; an empty or zero count leaves the spinner empty.
                        int maxSeats=0;
                        if(!driverSeat.equals(""))
                            maxSeats=Integer.parseInt(driverSeat);

                        ArrayList<String> seatArrayList=new ArrayList<>();
                        while (maxSeats >=1){
                            seatArrayList.add(String.valueOf(maxSeats));
                            maxSeats--;
                        }

                        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(ScheduleTripActivity.this,R.layout.sp_item,seatArrayList);
                        spSeats.setAdapter(spAdapter);

                        tvInfo1.setText(getString(R.string.veh)+" "+Vehicle_Name+" ( "+Vehicle_Reg_Number+" )");

                        // Two parallel lists back the ride spinner, labels and status values, each
                        // starting with a placeholder row ("Select", "0") that matches no ride.
                        shareUtilsList=new ArrayList<>();
                        ArrayList<String> strArrayList=new ArrayList<>();
                        ArrayList<String> strIdArrayList=new ArrayList<>();
                        strArrayList.add("Select");
                        strIdArrayList.add("0");

                        JSONArray shareRideArray=object.getJSONArray("Share_Ride");
                        for (int i=0;i<shareRideArray.length();i++){

                            JSONObject shareObject=shareRideArray.getJSONObject(i);

                            String Share_Ride_Id=shareObject.getString("Share_Ride_Id");
                            String Trip_Name=shareObject.getString("Trip_Name");
                            String Start_Date=shareObject.getString("Start_Date");
                            String Start_Time=shareObject.getString("Start_Time");
                            String Seats_Offer=shareObject.getString("Seats_Offer");
                            String Start_Latitude=shareObject.getString("Start_Latitude");
                            String Start_Longitude=shareObject.getString("Start_Longitude");
                            String Start_Address=shareObject.getString("Start_Address");
                            String Stop_Latitude=shareObject.getString("Stop_Latitude");
                            String Stop_Longitude=shareObject.getString("Stop_Longitude");
                            String Stop_Address=shareObject.getString("Stop_Address");
                            String Estimate_Distance=shareObject.getString("Estimate_Distance");
                            String Share_Ride_Status=shareObject.getString("Share_Ride_Status");

                            // Stops of this saved ride in server order, each kept as a ShareUtils
                            // holding just id, coordinates and address.
                            ArrayList<ShareUtils> legsArrayList=new ArrayList<>();
                            JSONArray legsArray=shareObject.getJSONArray("Share_Ride_Legs");
                            for (int j=0;j<legsArray.length();j++){

                                JSONObject legsObject=legsArray.getJSONObject(j);

                                String Leg_Id=legsObject.getString("Leg_Id");
                                String Latitude=legsObject.getString("Latitude");
                                String Longitude=legsObject.getString("Longitude");
                                String Address=legsObject.getString("Address");

                                ShareUtils shareLegsUtils=new ShareUtils();
                                shareLegsUtils.setLeg_Id(Leg_Id);
                                shareLegsUtils.setLatitude(Latitude);
                                shareLegsUtils.setLongitude(Longitude);
                                shareLegsUtils.setAddress(Address);

                                legsArrayList.add(shareLegsUtils);
                            }


                            ShareUtils shareUtils=new ShareUtils();
                            shareUtils.setShare_Ride_Id(Share_Ride_Id);
                            shareUtils.setTrip_Name(Trip_Name);
                            shareUtils.setStart_Date(Start_Date);
                            shareUtils.setStart_Time(Start_Time);
                            shareUtils.setSeats_Offer(Seats_Offer);
                            shareUtils.setStart_Latitude(Start_Latitude);
                            shareUtils.setStart_Longitude(Start_Longitude);
                            shareUtils.setStart_Address(Start_Address);
                            shareUtils.setStop_Latitude(Stop_Latitude);
                            shareUtils.setStop_Longitude(Stop_Longitude);
                            shareUtils.setStop_Address(Stop_Address);
                            shareUtils.setEstimate_Distance(Estimate_Distance);
                            shareUtils.setLegsList(legsArrayList);

                            shareUtilsList.add(shareUtils);
                            // The label is "name ( start date )", and the status column gets the
                            // ride's Share_Ride_Status for the same row.
                            strArrayList.add(Trip_Name+" ( "+Start_Date+" )");
                            strIdArrayList.add(Share_Ride_Status);
                        }

                        ShareDropAdapter spRideAdapter=new ShareDropAdapter(ScheduleTripActivity.this, strArrayList, strIdArrayList);
                        spRide.setAdapter(spRideAdapter);

                        // An id of "0" or empty means no registered ride, so the form stays
                        // editable; otherwise the matching row (offset by one for the placeholder)
                        // is selected and its id kept for deactivation.
                        if(!Reg_id.equals("0") && !Reg_id.equals("")){
                            int checkRegistration=0;
                            for(int i=0;i<shareUtilsList.size();i++){
                                if(shareUtilsList.get(i).getShare_Ride_Id().equals(Reg_id)){
                                    checkRegistration++;
                                    spRide.setSelection(i+1);
                                    Sel_Share_Ride_Id=Reg_id;
                                }
                            }

                            if(checkRegistration<=1)
                                enableAll(false);
                            else
                                enableAll(true);
                        }else
                            enableAll(true);

                        // Selecting row i > 0 loads saved ride i-1 into every field; row 0 clears
                        // the form back to its empty state.
                        spRide.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                if(i!=0){
                                    ShareUtils shareUtils=shareUtilsList.get(i-1);
                                    String Trip_Name=shareUtils.getTrip_Name();
                                    String Start_DateSH=shareUtils.getStart_Date();
                                    String Start_TimeSH=shareUtils.getStart_Time();
                                    String Seats_Offer=shareUtils.getSeats_Offer();
                                    String Start_Latitude=shareUtils.getStart_Latitude();
                                    String Start_Longitude=shareUtils.getStart_Longitude();
                                    String Start_Address=shareUtils.getStart_Address();
                                    String Stop_Latitude=shareUtils.getStop_Latitude();
                                    String Stop_Longitude=shareUtils.getStop_Longitude();
                                    String Stop_Address=shareUtils.getStop_Address();
                                    String Estimate_Distance=shareUtils.getEstimate_Distance();

                                    edtTripName.setText(Trip_Name);
                                    tvDate.setText(Start_DateSH);
                                    tvTime.setText(Start_TimeSH);
                                    tvPickAddress.setText(Start_Address);
                                    tvDropAddress.setText(Stop_Address);

                                    // Picks the seat row whose text equals the saved offer; if
                                    // none matches, the seat selection is left as it was.
                                    for(int j=0;j<seatArrayList.size();j++){
                                        if(Seats_Offer.equals(seatArrayList.get(j))){
                                            spSeats.setSelection(j);
                                        }
                                    }

                                    // Coordinates are rebuilt only when both parts are non-empty;
                                    // otherwise the previous pick or drop point stays in place.
                                    if(!Start_Latitude.equals("") && !Start_Longitude.equals(""))
                                        pickLatLng=new LatLng(Double.valueOf(Start_Latitude),Double.valueOf(Start_Longitude));
                                    if(!Stop_Latitude.equals("") && !Stop_Longitude.equals(""))
                                        dropLatLng=new LatLng(Double.valueOf(Stop_Latitude),Double.valueOf(Stop_Longitude));

                                    // Shows the distance stored with the ride rather than
                                    // computing it again; it is recomputed only when the ride is
                                    // confirmed.
                                    tvDistance.setText(getString(R.string.estimate_ride_dis) + " " + Estimate_Distance + " KM");

                                    ArrayList<ShareUtils> shareLegsList=shareUtils.getLegsList();
                                    addressList = new ArrayList<>();
                                    legsArrayList = new ArrayList<>();

                                    // Stops missing either coordinate are skipped, and their
                                    // addresses with them, so the two lists stay aligned.
                                    for(int j=0;j<shareLegsList.size();j++){
                                        ShareUtils shareLegsUtils=shareLegsList.get(j);
                                        String Latitude=shareLegsUtils.getLatitude();
                                        String Longitude=shareLegsUtils.getLongitude();
                                        String Address=shareLegsUtils.getAddress();

                                        if(!Latitude.equals("") && !Longitude.equals("")){
                                            LatLng legsLatlng=new LatLng(Double.valueOf(Latitude),Double.valueOf(Longitude));
                                            legsArrayList.add(legsLatlng);
                                            addressList.add(Address);
                                        }
                                    }

                                    ScheduleAdapter adapter = new ScheduleAdapter(ScheduleTripActivity.this, addressList, legsArrayList, rvLegs, pickLatLng, dropLatLng, tvDistance);
                                    rvLegs.setAdapter(adapter);
                                }else{
                                    edtTripName.setText("");
                                    tvDate.setText("");
                                    tvTime.setText("");
                                    // Pick and drop go back to placeholder labels and null points,
                                    // so confirming now fails at the pick-location check.
                                    tvPickAddress.setText("Pick Address");
                                    tvDropAddress.setText("Drop Address");
                                    spSeats.setSelection(0);
                                    pickLatLng = null;
                                    dropLatLng = null;
                                    tvDistance.setText(getString(R.string.estimate_ride_dis) + " " + "0.0" + " KM");

                                    addressList = new ArrayList<>();
                                    legsArrayList = new ArrayList<>();

                                    ScheduleAdapter adapter = new ScheduleAdapter(ScheduleTripActivity.this, addressList, legsArrayList, rvLegs, pickLatLng, dropLatLng, tvDistance);
                                    rvLegs.setAdapter(adapter);
                                }


                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    }
                    catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(ScheduleTripActivity.this, "Unable to load shared rides, please try again", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks the server whether this user has a share vehicle; status "1" moves on to getShareRide,
     * and any other status shows the server's message in the single-button popup that leaves the
     * screen.
     */
    private void checkShareVehicle(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(context).getUserId());

        new AsyncTaskImage(context, Services.SHARE_VEHICLE_CHECK, params, true,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("Status");
                        String message = jsonObject.getString("Message");

                        if (status.equals("1")) {
                            getShareRide();
                        }else {
                            showPopup(true,message);
                        }

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                });
    }
}
