/*
 * Builds a booking screen from intent extras: the pickup and drop coordinates are reverse-geocoded
 * into address text, and the Book_Later flag picks between a package list loaded from the server
 * and a date and time form with a submit button. The package list is split by Package_Type into
 * hourly and daily lists, and two tab buttons switch between them. Dialogs write the chosen date
 * and time into tvDate and tvTime. The submit handler turns these into "yyyy-MM-dd HH:mm:00",
 * validAll checks the courier fields when Home_Id is "3", and addBookLater posts the request. On a
 * Status of "1" the screen returns a result, opens EstimationTaxiActivity or restarts
 * MainActivity, depending on Home_Id and on whether a Driver_Id extra arrived.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Adapters.BookLaterAdapter;
import com.ixbera.app.DataUtils.DriverVehicleUtils;
import com.ixbera.app.DataUtils.PackageUtils;
import com.ixbera.app.Helpers.GaroodaTimePickerDialog;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class BookLaterActivity extends AppCompatActivity {

    /**
     * Values from the intent plus the geocoded address text. Home_Id drives most branches: "3"
     * adds the courier form, "4" adds the taxi follow-up after booking, and "8" shows tvSco. It
     * must be present, because onCreate calls equals on it.
     */
    String Vehicle_Id, Vehicle_Image, Vehicle_Name, Home_Id, Pick_Address, Drop_Address;
    LatLng Pick_Location, Drop_Location;
    TextView tvTitle, tvSco, tvAddress, tvDropAddress, tvVehicle, tvDate, tvTime;
    Button tvHoursTab, tvDaysTab;
    RecyclerView rcPackage;
    LinearLayout layoutPackage;
    ImageView ivVehicle;
    /**
     * Both lists stay null until the getPackages response arrives. Each response assigns new lists
     * instead of adding to the old ones.
     */
    ArrayList<PackageUtils> packHoursList, packDaysList;

    Spinner spCourier;
    EditText etWeight, etRName, etRContect, etRemarks;

    /**
     * Stays "0" unless a Home_Id "4" launch carries a Tariff_Id extra. It is only forwarded,
     * unchanged, to EstimationTaxiActivity.
     */
    String Tariff_Id = "0";
    Boolean Book_Later;
    /**
     * Holds the Driver_Id extra for Home_Id "4" so it can be passed on to the estimation screen.
     * It is an empty list for other homes, and it stays null when Home_Id is "4" and that extra is
     * missing.
     */
    ArrayList<DriverVehicleUtils> driverVehicleList;
    Button btnBookLater;
    /**
     * True only for Home_Id "4" launched without a Driver_Id extra. In that case a successful
     * booking hands its ids back to the caller through setResult instead of opening a new screen.
     */
    boolean isBackToReq = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_later);

        Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
        Vehicle_Image = getIntent().getStringExtra("Vehicle_Image");
        Vehicle_Name = getIntent().getStringExtra("Vehicle_Name");
        Home_Id = getIntent().getStringExtra("Home_Id");
        Pick_Location = getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = getIntent().getParcelableExtra("Drop_Location");
        Book_Later = getIntent().getBooleanExtra("Book_Later", false);
        // Whether a Driver_Id extra is present decides how a Home_Id "4" booking ends. With the
        // extra, the driver list is kept for forwarding; without it, the caller is waiting for a
        // result.
        if (Home_Id.equals("4")) {
            if (getIntent().hasExtra("Driver_Id")) {
                isBackToReq = false;
                driverVehicleList = getIntent().getParcelableArrayListExtra("Driver_Id");
            } else {
                isBackToReq = true;
            }
            if (getIntent().hasExtra("Tariff_Id"))
                Tariff_Id = getIntent().getStringExtra("Tariff_Id");
            else
                Tariff_Id = "0";
        } else {
            driverVehicleList = new ArrayList<>();
            isBackToReq = false;
            Tariff_Id = "0";
        }

        tvAddress = findViewById(R.id.tvAddress);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);
        rcPackage = findViewById(R.id.rcPackage);
        tvHoursTab = findViewById(R.id.tvHoursTab);
        tvDaysTab = findViewById(R.id.tvDaysTab);
        tvVehicle = findViewById(R.id.tvVehicle);
        ivVehicle = findViewById(R.id.ivVehicle);
        tvTitle = findViewById(R.id.tvTitle);
        btnBookLater = findViewById(R.id.btnBookLater);
        layoutPackage = findViewById(R.id.layoutPackage);
        spCourier = findViewById(R.id.spCourier);
        etRName = findViewById(R.id.etRName);
        etWeight = findViewById(R.id.etWeight);
        etRContect = findViewById(R.id.etRContect);
        etRemarks = findViewById(R.id.etRemarks);
        tvSco = findViewById(R.id.tvSco);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        rcPackage.setHasFixedSize(true);
        rcPackage.setLayoutManager(new LinearLayoutManager(this));
        rcPackage.setNestedScrollingEnabled(false);

        // A missing drop location hides the drop row. getAddressFromLatLng then returns "" for
        // Drop_Address, which is still sent to the server.
        findViewById(R.id.layoutDrop).setVisibility(Drop_Location == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutExpress).setVisibility(Home_Id.equals("3") ? View.VISIBLE : View.GONE);

        // The Geocoder lookups run here before any text is shown. Each returns "" on null input or
        // on any exception, so the views and the request map never receive null from this step.
        Pick_Address = getAddressFromLatLng(Pick_Location);
        Drop_Address = getAddressFromLatLng(Drop_Location);

        tvAddress.setText(Pick_Address);
        tvDropAddress.setText(Drop_Address);

        tvVehicle.setText(Vehicle_Name);

        Glide.with(this).load(Vehicle_Image).into(ivVehicle);

        // Without Book_Later, packages are shown and the submit button is hidden, so booking goes
        // through the package adapter. With Book_Later, only the date, time and submit controls
        // are used. The courier list is loaded for Home_Id "3" in both branches, because validAll
        // needs the spinner filled.
        if (!Book_Later) {
            getPackages();
            layoutPackage.setVisibility(View.VISIBLE);
            btnBookLater.setVisibility(View.GONE);
            if (Home_Id.equals("3")) {
                tvTitle.setText(R.string.co_cus_pack);
                getCourierList();
                tvSco.setVisibility(View.GONE);
            } else if (Home_Id.equals("8")) {
                tvTitle.setText(R.string.fixed_rate_pack);
                tvSco.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setText(R.string.sel_pack);
                tvSco.setVisibility(View.GONE);
            }
        } else {
            layoutPackage.setVisibility(View.GONE);
            btnBookLater.setVisibility(View.VISIBLE);
            if (Home_Id.equals("3")) {
                tvTitle.setText(R.string.req_exp_later);
                btnBookLater.setText(R.string.req_now);
                getCourierList();
                tvSco.setVisibility(View.GONE);
            } else {
                tvTitle.setText(R.string.book_later);
                btnBookLater.setText(R.string.book_later);
                if (Home_Id.equals("8")) {
                    tvSco.setVisibility(View.VISIBLE);
                } else {
                    tvSco.setVisibility(View.GONE);
                }
            }
        }
        Services.closeKeyboard(BookLaterActivity.this, btnBookLater);

        // Each tab click builds a new adapter over the stored list and recolours the two tabs. If
        // the package response has not arrived yet, the list passed in is still null.
        tvHoursTab.setOnClickListener(v -> {
            tvHoursTab.setBackgroundColor(getResources().getColor(R.color.rust));
            tvDaysTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            BookLaterAdapter adapter = new BookLaterAdapter(BookLaterActivity.this, packHoursList, tvDate, tvTime, Vehicle_Id, Home_Id, Pick_Location, Drop_Location, Pick_Address, Drop_Address);
            rcPackage.setAdapter(adapter);
        });
        tvDaysTab.setOnClickListener(v -> {
            tvHoursTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            tvDaysTab.setBackgroundColor(getResources().getColor(R.color.rust));
            BookLaterAdapter adapter = new BookLaterAdapter(BookLaterActivity.this, packDaysList, tvDate, tvTime, Vehicle_Id, Home_Id, Pick_Location, Drop_Location, Pick_Address, Drop_Address);
            rcPackage.setAdapter(adapter);
        });

        tvDate.setOnClickListener(v -> openCalender());
        tvTime.setOnClickListener(v -> openTimePicker());

        // Example: tvDate "dd-MM-yyyy" text becomes "yyyy-MM-dd", and a tvTime of "14:30" gives a
        // Booked_Date ending in " 14:30:00". dateObj is built before the checks but is only used
        // once both parts are non-empty.
        btnBookLater.setOnClickListener(v -> {
            String date = tvDate.getText().toString().trim();
            // convertDate returns "" for an empty or unparsable date, so the check below reports
            // both cases as "Please select date".
            date = convertDate(date);
            String time = tvTime.getText().toString().trim();

            String dateObj = date + " " + time + ":00";
            if (date.equals(""))
                Toast.makeText(BookLaterActivity.this, "Please select date", Toast.LENGTH_LONG).show();
            else if (time.equals(""))
                Toast.makeText(BookLaterActivity.this, "Please select time", Toast.LENGTH_LONG).show();
            else
                validAll(dateObj);
        });
    }

    /**
     * Builds the BOOK_LATER request. For Home_Id "3", the courier type, weight, receiver name and
     * contact must all be filled, checked in that order, with one toast for the first one missing;
     * remarks may be empty. Every branch sends Package_Id "0", because this path books without a
     * package.
     */
    private void validAll(String dateObj) {
        if (Home_Id.equals("3")) {
            Object selectedCourier = spCourier.getSelectedItem();
            // The spinner has no selection before getCourierList fills it. That null is treated
            // like the "Select" placeholder and is rejected.
            String courierType = selectedCourier == null ? "" : selectedCourier.toString();
            String courierWeight = etWeight.getText().toString().trim();
            String rName = etRName.getText().toString().trim();
            String rContact = etRContect.getText().toString().trim();
            String remarks = etRemarks.getText().toString().trim();

            if (courierType.equals("Select") || courierType.equals(""))
                Toast.makeText(BookLaterActivity.this, "Please select courier type", Toast.LENGTH_LONG).show();
            else if (courierWeight.equals(""))
                Toast.makeText(BookLaterActivity.this, "Please provide courier weight", Toast.LENGTH_LONG).show();
            else if (rName.equals(""))
                Toast.makeText(BookLaterActivity.this, "Please provide receiver name", Toast.LENGTH_LONG).show();
            else if (rContact.equals(""))
                Toast.makeText(BookLaterActivity.this, "Please provide receiver contact no", Toast.LENGTH_LONG).show();
            else {
                HashMap<String, String> map = new HashMap<>();
                map.put("Accesskey", Services.Accesskey);
                // With no drop location, the drop keys are still sent, as empty strings, so the
                // request always carries the same set of keys.
                if (Drop_Location != null) {
                    map.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
                    map.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
                } else {
                    map.put("Drop_Latitude", "");
                    map.put("Drop_Longitude", "");
                }
                map.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
                map.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
                map.put("Package_Id", "0");
                map.put("Vehicle_Id", Vehicle_Id);
                map.put("Drop_Locations", Drop_Address);
                map.put("Pick_Locations", Pick_Address);
                map.put("Booked_Date", dateObj);
                map.put("Home_Id", Home_Id);
                // The passenger id is read from SharedPrefs at submit time rather than at launch.
                map.put("Passenger_Id", new SharedPrefs(BookLaterActivity.this).getUserId());
                map.put("Courier_Type", courierType);
                map.put("Courier_Weight", courierWeight);
                map.put("Receiver_Name", rName);
                map.put("Receiver_Contact", rContact);
                map.put("Courier_Remarks", remarks);
                addBookLater(map);
            }
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("Accesskey", Services.Accesskey);
            if (Drop_Location != null) {
                map.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
                map.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
            } else {
                map.put("Drop_Latitude", "");
                map.put("Drop_Longitude", "");
            }
            map.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
            map.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
            map.put("Package_Id", "0");
            map.put("Vehicle_Id", Vehicle_Id);
            map.put("Drop_Locations", Drop_Address);
            map.put("Pick_Locations", Pick_Address);
            map.put("Booked_Date", dateObj);
            map.put("Home_Id", Home_Id);
            map.put("Passenger_Id", new SharedPrefs(BookLaterActivity.this).getUserId());
            addBookLater(map);
        }
    }

    /**
     * Parses the "dd-MM-yyyy" text written by openCalender and rewrites it as "yyyy-MM-dd". Any
     * failure, including empty input, is caught and returns "", which callers treat as no date.
     */
    private String convertDate(String date24) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            Date inputDate = sdf.parse(date24);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            date24 = sdf2.format(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return date24;
    }

    private void addBookLater(HashMap<String, String> map) {

        // The response must contain Status and Message. Message is shown whatever the status. Only
        // Status "1" goes on; it then also needs Book_Later_Id and Courier_Id, and a missing key
        // is caught below, leaving the screen unchanged.
        new AsyncTaskImage(BookLaterActivity.this, Services.BOOK_LATER, map, true, (res) -> {
            try {
                JSONObject jsonObject = new JSONObject(res);
                String Status = jsonObject.getString("Status");
                Toast.makeText(BookLaterActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if (Status.equals("1")) {
                    String Book_Later_Id = jsonObject.getString("Book_Later_Id");
                    String Courier_Id = jsonObject.getString("Courier_Id");
                    if (Home_Id.equals("4")) {
                        // The caller started this screen for a result, so the new ids go back
                        // through the result intent and the screen closes.
                        if (isBackToReq) {
                            Intent intent = new Intent();
                            intent.putExtra("Book_Later_Id", Book_Later_Id);
                            intent.putExtra("Courier_Id", Courier_Id);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // Opens the estimation screen with empty discount fields and
                            // directCall set. This activity is not finished here, so Back returns
                            // to it.
                            Intent intent = new Intent(BookLaterActivity.this, EstimationTaxiActivity.class);
                            intent.putExtra("Book_Later_Id", Book_Later_Id);
                            intent.putExtra("Courier_Id", Courier_Id);
                            intent.putExtra("Vehicle_Id", Vehicle_Id);
                            intent.putExtra("Pick_Location", Pick_Location);
                            intent.putExtra("Drop_Location", Drop_Location);
                            intent.putParcelableArrayListExtra("Driver_Id", driverVehicleList);
                            intent.putExtra("Home_Id", Home_Id);
                            intent.putExtra("Tariff_Id", Tariff_Id);
                            intent.putExtra("Drop_Address", "");
                            intent.putExtra("Discount_Code", "");
                            intent.putExtra("Discount_Id", "0");
                            intent.putExtra("IB", "0");
                            intent.putExtra("directCall", true);
                            startActivity(intent);
                        }
                    } else {
                        // For all other homes, the flags clear the whole task and start
                        // MainActivity fresh, so Back cannot return to this booking screen.
                        Intent intent = new Intent(BookLaterActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String getAddressFromLatLng(LatLng latlng) {
        if (latlng == null)
            return "";
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(latlng.latitude, latlng.longitude, 1);
            int countMaxLines = addresses.get(0).getMaxAddressLineIndex();
            if (countMaxLines == 0) {
                return addresses.get(0).getAddressLine(0) + ", "
                        + addresses.get(0).getLocality() + ", "
                        + addresses.get(0).getAdminArea() + ", "
                        + addresses.get(0).getCountryName() + "-"
                        + addresses.get(0).getPostalCode();
            } else {
                StringBuilder address = new StringBuilder();
                for (int i = 0; i <= countMaxLines; i++) {
                    address.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        address.append(", ");
                    }
                }
                return address.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens a date picker starting at today and writes the choice to tvDate in "dd-MM-yyyy".
     * Picking a date clears tvTime, because openTimePicker sets its minimum time from the chosen
     * date.
     */
    public void openCalender() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (datePicker, year, month, day) -> {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day);
                    String dateTime = formatter.format(calendar.getTime()) + "";
                    tvDate.setText(dateTime);
                    tvTime.setText("");
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        // Setting the minimum one second before now keeps today selectable while blocking earlier
        // days.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    public void openTimePicker() {
        // Today is detected by matching this text against today's date in the same "dd-MM-yyyy"
        // format that openCalender writes.
        String date = tvDate.getText().toString();

        boolean isCheckHour = true;
        if (date.equals(""))
            Toast.makeText(BookLaterActivity.this, "Please select date", Toast.LENGTH_LONG).show();
        else {
            Calendar calendar = Calendar.getInstance();
            int hour24hrs = 0;
            int minutes = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            // For today, the earliest selectable time is two hours from now
            if (date.equals("" + formatter.format(calendar.getTime()))) {
                isCheckHour = true;
                calendar.add(Calendar.HOUR, 2);
                // If adding two hours crosses midnight, today has no valid time left. Example: at
                // 22:30 the minimum becomes 00:30 the next day, so the user is asked to pick
                // another date. At 10:15 the picker opens at 12:15, with 12:15 as its minimum.
                if (!date.equals(formatter.format(calendar.getTime()))) {
                    Toast.makeText(BookLaterActivity.this, "Please select another date", Toast.LENGTH_LONG).show();
                    return;
                }
                hour24hrs = calendar.get(Calendar.HOUR_OF_DAY);
                minutes = calendar.get(Calendar.MINUTE);
            } else {
                // For a later date, the picker starts at the current clock time but gets no
                // minimum, so any time of day can be chosen.
                isCheckHour = false;
                hour24hrs = calendar.get(Calendar.HOUR_OF_DAY);
                minutes = calendar.get(Calendar.MINUTE);
            }

            GaroodaTimePickerDialog timePicker = new GaroodaTimePickerDialog(BookLaterActivity.this, (timePicker1, selectedHour, selectedMinute) -> {
                // Zero-padding keeps the "HH:mm" shape, so 9 and 5 become "09:05", and submit
                // appends ":00" to form seconds.
                String strHH = String.format(Locale.ENGLISH, "%02d:%02d", selectedHour, selectedMinute);
                tvTime.setText(strHH);
            }, hour24hrs, minutes, true);
            if (isCheckHour)
                timePicker.setMin(hour24hrs, minutes);
            timePicker.show();
        }
    }


    /**
     * Posts Vehicle_Id to VEHICLE_PACKAGES and sorts each entry by Package_Type: "H" goes to the
     * hourly list, and any other value goes to the daily list. Every entry must have all nine
     * keys; a missing one stops the loop in the catch, leaving the lists partly filled and no
     * adapter set.
     */
    public void getPackages() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Vehicle_Id", Vehicle_Id);

        new AsyncTaskImage(this, Services.VEHICLE_PACKAGES, map, true, (res) -> {
            try {
                Log.e("res_Pack", res + "_");
                JSONObject jsonObject = new JSONObject(res);
                JSONArray packagesArray = jsonObject.getJSONArray("Packages");
                packHoursList = new ArrayList<>();
                packDaysList = new ArrayList<>();
                for (int i = 0; i < packagesArray.length(); i++) {
                    JSONObject packageObject = packagesArray.getJSONObject(i);
                    String Package_Id = packageObject.getString("Package_Id");
                    String Package_Name = packageObject.getString("Package_Name");
                    String Price = packageObject.getString("Price");
                    String Km = packageObject.getString("Km");
                    String Time = packageObject.getString("Time");
                    String Additional_Km_Price = packageObject.getString("Additional_Km_Price");
                    String Additional_Minute_Price = packageObject.getString("Additional_Minute_Price");
                    String Remark = packageObject.getString("Remark");
                    String Package_Type = packageObject.getString("Package_Type");

                    PackageUtils utils = new PackageUtils();
                    utils.setPackage_Id(Package_Id);
                    utils.setPackage_Name(Package_Name);
                    utils.setPrice(Price);
                    utils.setKm(Km);
                    utils.setTime(Time);
                    utils.setAdditional_Km_Price(Additional_Km_Price);
                    utils.setAdditional_Minute_Price(Additional_Minute_Price);
                    utils.setRemark(Remark);
                    utils.setPackage_Type(Package_Type);

                    if (Package_Type.equals("H"))
                        packHoursList.add(utils);
                    else
                        packDaysList.add(utils);
                }

                // After loading, the hourly list is shown by default. The tab colours are not
                // changed here.
                BookLaterAdapter adapter = new BookLaterAdapter(BookLaterActivity.this, packHoursList, tvDate, tvTime, Vehicle_Id, Home_Id, Pick_Location, Drop_Location, Pick_Address, Drop_Address);
                rcPackage.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Fills the courier spinner from COURIER_LIST. "Select" is added first as a placeholder that
     * validAll rejects, so the user must choose a real courier type. A failed parse leaves the
     * spinner without an adapter.
     */
    private void getCourierList() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        new AsyncTaskImage(BookLaterActivity.this, Services.COURIER_LIST, map, true, (res) -> {
            try {
                JSONObject jsonObject = new JSONObject(res);
                JSONArray courierArray = jsonObject.getJSONArray("Courier");
                ArrayList<String> courierList = new ArrayList<>();
                courierList.add("Select");
                for (int i = 0; i < courierArray.length(); i++) {
                    JSONObject courierObject = courierArray.getJSONObject(i);
                    courierList.add(courierObject.getString("Courier_Type"));
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(BookLaterActivity.this, R.layout.sp_item, courierList);
                spCourier.setAdapter(spinnerArrayAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
