/*
 * Meters a ride in progress. GPSManager callbacks supply speed and accuracy, the fused location
 * client supplies coordinates, and a 500 ms handler loop turns both into a distance increment, a
 * stored location record, a running fare and periodic server updates. Two TimerControl instances
 * count trip time and waiting time, and resume from elapsed values kept in SharedPrefs so that a
 * recreated meter continues the same ride. When the waiting mode is "A", waiting time follows
 * stillness and the park checkbox; otherwise it follows the start and stop wait buttons. A stop
 * press geocodes the last stored point and sends a final update, and on success tears everything
 * down and opens MeterEndActivity.
 */
package com.ixbera.app.Speed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.MeterEndActivity;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ixbera.app.MeterActivity.btnStartWait;
import static com.ixbera.app.MeterActivity.btnStop;
import static com.ixbera.app.MeterActivity.btnStopMap;
import static com.ixbera.app.MeterActivity.btnStopWait;
import static com.ixbera.app.MeterActivity.cbPark;
import static com.ixbera.app.MeterActivity.tvDistance;
import static com.ixbera.app.MeterActivity.tvDistanceMap;
import static com.ixbera.app.MeterActivity.tvSpeedMap;
import static com.ixbera.app.MeterActivity.tvTotalAmount;
import static com.ixbera.app.MeterActivity.tvTotalAmountMap;
import static com.ixbera.app.MeterActivity.tvTotalTime;
import static com.ixbera.app.MeterActivity.tvTotalTimeMap;
import static com.ixbera.app.MeterActivity.tvWaitTime;
import static com.ixbera.app.MeterActivity.tvWaitTimeMap;

/**
 * Each instance owns its handler loop, timers and location listeners until destroySpeed releases
 * them.
 */
@SuppressLint("SetTextI18n")
public class FindSpeed implements GPSManager.GPSCallback, GoogleApiClient.ConnectionCallbacks, LocationListener {
    private TimerControl tripTimer, waitTimer;        // Trip and wait timers
    private AbsoluteSizeSpan sizeSpanLarge = null;          // Span to hold large text size
    private AbsoluteSizeSpan sizeSpanSmall = null;
    private String unitString = "km/h";               // Unit string
    private GPSManager gpsManager = null;                   // GPS manager
    private Context context = null;
    private Float accuracy = 0.0f;
    /**
     * latitude and longitude hold the latest fused fix as strings and stay empty until the first
     * onLocationChanged; until then calculateDistance cannot parse them and returns 0.
     */
    private String Ride_Id = "", Road_Hire = "", latitude = "", longitude = "";
    private Double speed = 0.0;
    private Runnable runnable;
    /**
     * Each entry carries Start_KM_Block, Stop_KM_Block and Price_Per_KM_Block as strings; an empty
     * value is treated as 0 during fare calculation.
     */
    private JSONArray Distance_Blocks;
    /**
     * Held in seconds after the constructor multiplies by 60, so a stored 5 becomes 300.
     */
    private Integer Free_Waiting_Min;
    /**
     * Speed limits are compared with km/h values from convertSpeed, and the accuracy limit with
     * Location.getAccuracy.
     */
    private double MAX_SPEED_LIMIT, MIN_SPEED_LIMIT, ACCURACY_LIMIT;
    /**
     * Price_Per_Waiting_Min holds a per-second price after the constructor divides by 60; the
     * other three drive the distance fare.
     */
    private Double Price_Per_Waiting_Min, First_Km_Distance_Block, First_Distance_Block_Price, Additional_Distance_Price;
    /**
     * isResume is shared by both timers: any calculate sets it true and any pauseTimer sets it
     * false, so it reflects whichever timer changed last.
     */
    private boolean isPark, isFirst, isResume;
    /**
     * call20sec counts loop ticks; waitTime counts consecutive still ticks in mode "A" and is
     * zeroed by the TimerControl constructor, calculate and pauseTimer; isFirstCount counts ticks
     * until the startup wait state is applied.
     */
    private int call20sec, waitTime, isFirstCount;
    /**
     * Passed to postDelayed, so the value is in milliseconds and gives two ticks per second.
     */
    private int GET_GPS_GAP_SECONDS = 500;
    private GoogleApiClient mGoogleApiClient;
    private String Wait_Time_Mode, Waiting_Mode;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the meter must be
     * created on a thread with a Looper, such as the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Restores the ride from SharedPrefs before it wires listeners, starts GPS and starts the
     * loop. The timers must exist before the listeners that use waitTimer, and callMethod runs
     * last so the first tick sees the limits already set. A non-numeric or empty fare or waiting
     * pref makes valueOf throw, and the constructor fails.
     */
    public FindSpeed(Context con, String MAX_SPEED, String MIN_SPEED, String ACCURACY, String Waiting_Mode) {

        context = con;
        this.Waiting_Mode = Waiting_Mode;
        isFirst = true;
        isFirstCount = 0;

        String Trip_Time = new SharedPrefs(con).getRideData("Trip_Time");
        // An empty value means a new ride starting at zero; otherwise the timer restarts one
        // second below the stored time, so a stored "65000" shows 00:01:04.
        long tripTime = Trip_Time.equals("") ? 0 : Long.valueOf(Trip_Time) - 1000;

        String Wait_Time = new SharedPrefs(con).getRideData("Wait_Time");
        // This local waitTime shadows the field of the same name, which this line leaves
        // untouched.
        long waitTime = Wait_Time.equals("") ? 0 : Long.valueOf(Wait_Time) - 1000;

        Ride_Id = new SharedPrefs(con).getRideData("Ride_Id");
        Road_Hire = new SharedPrefs(context).getRideData("Road_Hire");
        call20sec = 0;
        isResume = false;
        isPark = false;

        Distance_Blocks = new SharedPrefs(con).getRideData();
        Wait_Time_Mode = new SharedPrefs(con).getRideData("Wait_Time_Mode");

        Free_Waiting_Min = Integer.valueOf(new SharedPrefs(con).getRideData("Free_Waiting_Min")) * 60;
        Price_Per_Waiting_Min = Double.valueOf(new SharedPrefs(con).getRideData("Price_Per_Waiting_Min")) / 60;

        First_Km_Distance_Block = Double.valueOf(new SharedPrefs(con).getRideData("First_Km_Distance_Block"));
        First_Distance_Block_Price = Double.valueOf(new SharedPrefs(con).getRideData("First_Distance_Block_Price"));
        Additional_Distance_Price = Double.valueOf(new SharedPrefs(con).getRideData("Additional_Distance_Price"));

        // The TimerControl constructor zeroes the outer waitTime field.
        tripTimer = new TimerControl(true);
        waitTimer = new TimerControl(false);

        //set old updated time to timer
        tripTimer.startTimer(tripTime);
        // startTimer starts both timers ticking and sets isResume true; the pause below stops the
        // wait timer when nothing was saved and sets isResume back to false.
        waitTimer.startTimer(waitTime);

        if (waitTime == 0) {
            waitTimer.pauseTimer();
        }

        // If fine location is not granted on M and above, no client is built and latitude and
        // longitude never change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(con, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }

        isPark = new SharedPrefs(con).getRideData("Park").equals("Yes");

        // In mode "M" the wait buttons are restored from the persisted Wait_Time_Mode.
        if (Waiting_Mode.equals("M")) {
            if (new SharedPrefs(con).getRideData("Wait_Time_Mode").equals("ON")) {
                btnStopWait.setVisibility(View.VISIBLE);
                btnStartWait.setVisibility(View.GONE);
            } else {
                btnStopWait.setVisibility(View.GONE);
                btnStartWait.setVisibility(View.VISIBLE);
                btnStartWait.performClick();
            }
        }

        // Any exception in this block, for example an unset static view, is swallowed, and the
        // listeners after the failing line stay unassigned.
        try {
            tvSpeedMap.setText("0.0 " + unitString);
            btnStartWait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Persisted so that a recreated meter restores the same wait state in the
                    // constructor and on its first tick.
                    new SharedPrefs(context).addRideData("Wait_Time_Mode", "ON");
                    Wait_Time_Mode = "ON";

                    btnStopWait.setVisibility(View.VISIBLE);
                    btnStartWait.setVisibility(View.GONE);
                    waitTimer.resumeTimer();
                }
            });

            btnStopWait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SharedPrefs(context).addRideData("Wait_Time_Mode", "OFF");
                    Wait_Time_Mode = "OFF";

                    btnStopWait.setVisibility(View.GONE);
                    btnStartWait.setVisibility(View.VISIBLE);
                    waitTimer.pauseTimer();
                }
            });

            btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both stop buttons are hidden while the final request runs, so the stop
                    // cannot fire twice; sendRideData shows them again if that request fails.
                    btnStop.setVisibility(View.INVISIBLE);
                    btnStopMap.setVisibility(View.INVISIBLE);
                    getTempData();
                }
            });

            btnStopMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnStop.setVisibility(View.INVISIBLE);
                    btnStopMap.setVisibility(View.INVISIBLE);
                    getTempData();
                }
            });

            cbPark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // In mode "A" a check resumes waiting unless a timer is already running, and
                    // an uncheck pauses it. In every mode the flag makes setTempData discard
                    // distance.
                    isPark = b;
                    if (Waiting_Mode.equals("A")) {

                        if (isPark) {
                            if (!isResume) {
                                waitTimer.resumeTimer();
                            }
                        } else {
                            waitTimer.pauseTimer();
                        }
                    }

                    new SharedPrefs(context).addRideData("Park", isPark ? "Yes" : "No");
                }
            });
        } catch (Exception ignored) {
        }

        // An empty minimum-speed limit becomes 0. An empty accuracy or maximum-speed limit sets
        // no limit in setTempData.
        MAX_SPEED_LIMIT = MAX_SPEED.equals("") ? Double.MAX_VALUE : Double.valueOf(MAX_SPEED);
        MIN_SPEED_LIMIT = MIN_SPEED.equals("") ? 0 : Double.valueOf(MIN_SPEED);
        ACCURACY_LIMIT = ACCURACY.equals("") ? Double.MAX_VALUE : Double.valueOf(ACCURACY);

        // Start listening for GPS updates
        gpsManager = new GPSManager();
        // GPSManager reports through onGPSUpdate, which only stores speed and accuracy for the
        // next tick.
        gpsManager.startListening(con);
        gpsManager.setGPSCallback(this);

        // The loop starts only after every field it reads has been set.
        callMethod();
    }

    /**
     * Reverse-geocodes the given point synchronously on the caller's thread and always finishes by
     * sending the final update, with the address as Drop_Address.
     */
    private void getAddressFromLatLng(String dist, String latitude, String longitude, String waitTime) {
        String zipCode = "";
        try {
            LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;

            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            int maxAddressIndex = addresses.get(0).getMaxAddressLineIndex();

            // With a single address line, the line is joined with locality, admin area and
            // country, and a "-" goes before the postal code. With more lines, every line is
            // joined by ", "; a max index of 2 gives "l0, l1, l2".
            if (maxAddressIndex == 0)
                zipCode = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality()
                        + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName()
                        + "-" + addresses.get(0).getPostalCode();
            else {
                StringBuilder addressLine = new StringBuilder();
                for (int index = 0; index <= maxAddressIndex; index++) {
                    addressLine.append(addresses.get(0).getAddressLine(index));

                    if (index != addresses.get(0).getMaxAddressLineIndex()) {
                        addressLine.append(", ");
                    }
                }
                zipCode = addressLine.toString();
            }
        } catch (Exception e) {
            // A missing result (get(0) throws) or unparsable coordinates leaves the address empty,
            // but the finally block still sends, so stopping never stalls on geocoding.
            e.printStackTrace();
        } finally {
            sendRideData(dist, waitTime, latitude, longitude, true, zipCode);
        }
    }

    /**
     * connect only starts the connection; location updates are requested later in onConnected.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Builds the stop request from the last stored record rather than the live fields, with the
     * total distance in km.
     */
    private void getTempData() {
        String mapString = new SharedPrefs(context).getRideDataLast();
        Log.e("temp_data", mapString);

        try {
            JSONObject mapObject = new JSONObject(mapString);
            String last_lat = mapObject.has("Latitude") ? mapObject.getString("Latitude") : "";
            String last_long = mapObject.has("Longitude") ? mapObject.getString("Longitude") : "";
            Double distance = roundDecimal(new SharedPrefs(context).getRideDataDistance() / 1000.0, 5);
            String WaitTime = waitTimer.getTime();
            getAddressFromLatLng(String.valueOf(distance), last_lat, last_long, WaitTime);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if the lines above failed; the stop-wait click persists "OFF" and pauses
            // the wait timer.
            btnStopWait.performClick();
        }
    }

    // Called when GPS sent an update
    @Override
    public void onGPSUpdate(Location location) {

        // Only the values are stored here; setTempData uses them on its next tick.
        speed = convertSpeed(location.getSpeed());
        accuracy = location.getAccuracy();

        String speedText = roundDecimal(speed, 2) + " " + unitString;
        setSpeedText(speedText);
    }

    private void callMethod() {
        // The runnable reposts itself after each run, so ticks continue every 500 ms until
        // destroySpeed removes it.
        runnable = new Runnable() {
            @Override
            public void run() {
                setTempData();
                handler.postDelayed(this, GET_GPS_GAP_SECONDS);
            }
        };
        handler.postDelayed(runnable, GET_GPS_GAP_SECONDS);
    }

    // Convert speed from m/s to km/h
    private double convertSpeed(double speed) {
        // Multiplying by 3.6 converts metres per second to km/h, so 10 m/s becomes 36 km/h.
        return speed * 3600 * 0.001;
    }

    //Set Temp ride data
    private void setTempData() {
        // Runs one tick: measure movement, update the waiting state, save a record, recompute the
        // fare and refresh the views. Because the whole body sits in one try, a bad record or pref
        // skips the rest of that tick without any message.
        try {
            ++call20sec;

            Double mDis_diff = 0.0;
            String mapString = new SharedPrefs(context).getRideDataLast();

            JSONObject mapObject = new JSONObject(mapString);
            if (mapObject.has("Longitude") && mapObject.has("Latitude")) {

                String last_lat = mapObject.getString("Latitude");
                String last_long = mapObject.getString("Longitude");

                // The increment is in metres, measured from the last stored point to the current
                // fix; it stays 0 while no stored point has coordinates.
                mDis_diff = calculateDistance(last_lat, last_long, latitude, longitude);
            }

            // The increment is discarded when the fix is less accurate than the limit, the speed
            // is outside the range, or the car is parked.
            if ((ACCURACY_LIMIT < accuracy) || (MIN_SPEED_LIMIT > speed) || (MAX_SPEED_LIMIT < speed) || isPark) {
                mDis_diff = 0.0;
            }

            ///////////////////////////////Start: Wait Time Mode A/////////////////////////////////
            if (Waiting_Mode.equals("A")) {
                if (mDis_diff <= 0) {
                    ++waitTime;
                    // Eight still ticks is about 4 s at 500 ms. If a timer is already running, the
                    // counter resets, so the check repeats only after another eight ticks.
                    if (waitTime >= 8) {
                        if (!isResume) {
                            waitTimer.resumeTimer();
                        } else {
                            waitTime = 0;
                        }
                    }
                } else {
                    // Any credited movement pauses waiting; pauseTimer also zeroes the still
                    // counter.
                    waitTimer.pauseTimer();
                }
            }
            ///////////////////////////////End: Wait Time Mode A/////////////////////////////////


            //////////////////////////Check First time GPS Valid or not//////////////////////
            else if (isFirst) {
                // This branch runs only outside mode "A". On the second tick (isFirstCount 2) it
                // applies the persisted Wait_Time_Mode once, then clears isFirst.
                ++isFirstCount;

                if (isFirstCount % 2 == 0) {
                    if (Wait_Time_Mode.equals("ON")) {

                        btnStopWait.setVisibility(View.VISIBLE);
                        btnStartWait.setVisibility(View.GONE);
                        if (!isResume) {
                            waitTimer.resumeTimer();
                        }
                    } else {
                        btnStopWait.setVisibility(View.GONE);
                        btnStartWait.setVisibility(View.VISIBLE);
                        waitTimer.pauseTimer();
                        btnStartWait.performClick();
                    }
                    isFirst = false;
                }
            }
            //////////////////////////Check First time GPS Valid or not//////////////////////

            ///////////////////////////////Start: Save Current Location Data///////////////////
            Long wait_seconds = waitTimer.getTimeSec();
            JSONObject mapData = new JSONObject();
            mapData.put("Speed", roundDecimal(speed, 2));
            mapData.put("Accuracy", roundDecimal(accuracy, 2));
            mapData.put("Latitude", latitude);
            mapData.put("Longitude", longitude);
            // Holds the metres credited on this tick, which is 0 when nothing was credited.
            mapData.put("Distance", mDis_diff);
            mapData.put("Wait_Seconds", wait_seconds);

            Log.e("json_data", mapData.toString());
            new SharedPrefs(context).addRideData(mapData);
            ///////////////////////////////End: Save Current Location Data///////////////////

            ///////////////////////////////Start: Fare Calculation///////////////////
            Double distance = roundDecimal(new SharedPrefs(context).getRideDataDistance() / 1000.0, 5);
/////////////////////Charges////////////////////////
            Double Basic_Fare, Wait_Fare = 0.0, Text_Fare;

            // Only seconds past the free allowance are billed. With 300 free seconds, 0.1 per
            // second and 420 waited seconds, 120 seconds cost 12.0.
            if (wait_seconds > Free_Waiting_Min) {
                Long Actual_Wait_Min = wait_seconds - Free_Waiting_Min;
                Wait_Fare = Price_Per_Waiting_Min * Actual_Wait_Min;
            }

///////////////////Basic Fare////////////////////////
            if (Distance_Blocks.length() == 0) {///No Block Added
                if (distance > First_Km_Distance_Block) {
                    Double Actual_Km = distance - First_Km_Distance_Block;
                    Basic_Fare = First_Distance_Block_Price + (Actual_Km * Additional_Distance_Price);
                } else {
                    Basic_Fare = First_Distance_Block_Price;
                }

            } else {

                // Take a first block of 2 km at 50, blocks {2,5,15} and {5,10,12}, and 7 km
                // travelled. The first block adds 3*15 = 45 and Current_Km becomes 5. The second
                // block's stop of 10 is past 7, so it adds (7-5)*12 = 24 and Current_Km becomes 7.
                // Basic_Fare is then 69 + 50 = 119.
                Double Block_Range = 0.0, Current_Km = 0.0, Block_Fare = 0.0, Actual_Km;

                if (distance > First_Km_Distance_Block) {

                    for (int i = 0; i < Distance_Blocks.length(); ++i) {

                        JSONObject obj = Distance_Blocks.getJSONObject(i);

                        String Start_KM_Block = obj.getString("Start_KM_Block");
                        String Stop_KM_Block = obj.getString("Stop_KM_Block");
                        String Price_Per_KM_Block = obj.getString("Price_Per_KM_Block");

                        Start_KM_Block = Start_KM_Block.equals("") ? "0" : Start_KM_Block;
                        Double start_km = Double.parseDouble(Start_KM_Block);

                        Stop_KM_Block = Stop_KM_Block.equals("") ? "0" : Stop_KM_Block;
                        Double stop_km = Double.parseDouble(Stop_KM_Block);

                        Price_Per_KM_Block = Price_Per_KM_Block.equals("") ? "0" : Price_Per_KM_Block;
                        Double blockKM_price = Double.parseDouble(Price_Per_KM_Block);

                        // The first block whose start or stop lies beyond the distance is charged
                        // only from its start to the distance, and the loop ends there.
                        if (start_km > distance || stop_km > distance) {
                            Actual_Km = distance - start_km;
                            Block_Fare += Actual_Km * blockKM_price;
                            Block_Range += Actual_Km;
                            Current_Km = First_Km_Distance_Block + Block_Range;
                            break;
                        }
                        Actual_Km = stop_km - start_km;
                        Block_Range += Actual_Km;
                        Block_Fare += Actual_Km * blockKM_price;
                        Current_Km = First_Km_Distance_Block + Block_Range;
                    }

                    Basic_Fare = Block_Fare + First_Distance_Block_Price;
//////////////////last block compare KM/////////////////////////
                    if (Current_Km < distance) {
                        Actual_Km = distance - Current_Km;
                        Double Add_Km_Fare = Actual_Km * Additional_Distance_Price;
                        Basic_Fare = Basic_Fare + Add_Km_Fare;
                    }

                } else {
                    Basic_Fare = First_Distance_Block_Price;
                    Current_Km = distance;
                }
                Log.e("Dist", distance + "==" + Current_Km);
            }
///////////////////Total Fare////////////////////////
            Text_Fare = Basic_Fare + Wait_Fare;

            //Send ride data to server
            if (call20sec % 40 == 0) {
                String WaitTime = waitTimer.getTime();
                sendRideData(String.valueOf(distance), WaitTime, latitude, longitude, false, "");
            }

            tvDistance.setText(distance + " km");
            tvDistanceMap.setText(distance + " km");
            tvTotalAmount.setText(Services.CURRENCY + " " + roundDecimal(Text_Fare, 2));
            tvTotalAmountMap.setText(Services.CURRENCY + " " + roundDecimal(Text_Fare, 2));


            ///////////////////////////////End: Fare Calculation///////////////////
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Posts ride progress, or the final stop when isDestroy is set, to the road-hire or ride
     * endpoint depending on Road_Hire. Only a stop request acts on the response.
     */
    private void sendRideData(final String dist, final String waitTime, String Latitude, String Longitude, final boolean isDestroy, String dropAdd) {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Distance", dist);
        params.put("Wait_Time", waitTime);
        params.put("Latitude", Latitude);
        params.put("Longitude", Longitude);
        params.put("Stop_Ride", isDestroy ? "Yes" : "No");
        params.put("Drop_Address", dropAdd);

        String Typeer = Road_Hire.equals("Yes") ? Services.UPDATE_ROAD_HIRE : Services.UPDATE_RIDE;

        new AsyncTaskImage(context, Typeer, params, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String responseString) {
                try {
                    Log.e("response", responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    String Status = jsonObject.getString("Status");

                    if (Status.equals("1")) {
                        // The meter and service are torn down and ride prefs cleared before the
                        // end screen opens, so a later FindSpeed will not restore this ride.
                        if (isDestroy) {
                            destroySpeed();
                            try {
                                Intent serviceIntent = new SharedPrefs(context).getRideService();
                                context.stopService(serviceIntent);
                                new SharedPrefs(context).clearRideData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(context, MeterEndActivity.class);
                            intent.putExtra("Ride_Id", Ride_Id);
                            intent.putExtra("Road_Hire", Road_Hire);
                            // Clearing the task keeps Back from returning to the meter. The finish
                            // after this line needs context to be an Activity; a failed cast lands
                            // in the catch below.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        }
                    } else if (isDestroy) {
                        // A rejected stop shows both stop buttons again so the driver can retry.
                        btnStop.setVisibility(View.VISIBLE);
                        btnStopMap.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isDestroy) {
                        btnStop.setVisibility(View.VISIBLE);
                        btnStopMap.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private double roundDecimal(double s, int moveDotCount) {
        // new BigDecimal(double) uses the exact binary value before rounding HALF_UP, so 0.125 at
        // 2 places becomes 0.13.
        return new BigDecimal(s).setScale(moveDotCount, RoundingMode.HALF_UP).doubleValue();
    }

    // Sets the speed text upon new GPS fix
    private void setSpeedText(String speedText) {
        Spannable span = new SpannableString(speedText);
        // Every caller passes "value unit", so the first space splits the number, which gets the
        // large size, from the unit, which gets the small size.
        int pos = speedText.indexOf(' ');
        span.setSpan(sizeSpanLarge, 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(sizeSpanSmall, pos + 1, speedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        try {
            tvSpeedMap.setText(span);
        } catch (Exception ignored) {
        }
    }

    // Used to record timer
    @SuppressLint("DefaultLocale")
    class TimerControl {

        /**
         * startTime is a wall-clock origin and updatedTime is the elapsed time in ms, refreshed as
         * now minus startTime.
         */
        private long startTime = 0L, updatedTime = 0L;
        final Handler timerHandler = new Handler();
        private Boolean isTrip = false;
        Runnable timerRunnable;

        /**
         * Assigning this shared field resets the outer still-tick counter whenever a timer is
         * created.
         */
        TimerControl(boolean isTrip) {
            this.isTrip = isTrip;
            waitTime = 0;
        }

        String getTime() {
            long milliseconds = updatedTime;
            // Hours do not wrap at 24; 3,725,000 ms gives 01:02:05.
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        }

        Long getTimeSec() {
            // Truncates, so 1,999 ms gives 1.
            return TimeUnit.MILLISECONDS.toSeconds(updatedTime);
        }

        // Pauses current timer
        void pauseTimer() {
            // updatedTime is kept, so a later resume continues from it. The shared isResume and
            // waitTime are reset no matter which timer pauses.
            timerHandler.removeCallbacks(timerRunnable);
            isResume = false;
            waitTime = 0;
        }

        // Resumes current timer
        void resumeTimer() {
            // The origin is moved so the paused gap is not counted. Paused at 90,000 ms and
            // resumed at time T, startTime becomes T-90000 and the view shows 00:01:30 at once.
            startTime = System.currentTimeMillis() - updatedTime;
            calculateMethod();
            calculate();
        }

        // Use Handlers to update current timer
        void calculate() {
            // A new runnable is created on each call, and its first tick comes after 1 s. Callers
            // check isResume before resuming so that ticks do not stack.
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    calculateMethod();
                    timerHandler.postDelayed(this, 1000);
                }
            };
            timerHandler.postDelayed(timerRunnable, 1000);
            waitTime = 0;
            isResume = true;
        }

        void calculateMethod() {
            // Recomputes elapsed time and writes it to the trip views or the wait views, depending
            // on isTrip.
            updatedTime = System.currentTimeMillis() - startTime;
            long milliseconds = updatedTime;
            String time_text = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
            try {
                if (isTrip) {
                    tvTotalTime.setText(time_text);
                    tvTotalTimeMap.setText(time_text);

                } else {
                    tvWaitTime.setText(time_text);
                    tvWaitTimeMap.setText(time_text);
                }
            } catch (Exception ignored) {
            }
        }

        // Starts timer with the given elapsed milliseconds as beginning value
        void startTimer(long startTimeMillis) {
            // The origin is set back by the given elapsed time, so startTimer(64000) continues
            // from 00:01:04.
            startTime = System.currentTimeMillis();
            startTime = startTime - (startTimeMillis);

            calculate();
        }
    }

    /**
     * Stops GPS, the tick loop, both timers and the fused updates. gpsManager is nulled so a
     * repeated call skips the GPS step.
     */
    public void destroySpeed() {

        if (gpsManager != null) {
            gpsManager.stopListening(context);
            gpsManager.setGPSCallback(null);
        }

        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (waitTimer != null) {
            waitTimer.pauseTimer();
        }
        if (tripTimer != null) {
            tripTimer.pauseTimer();
        }
        Services.releaseLocation(mGoogleApiClient, this);

        gpsManager = null;
    }

    /**
     * Haversine distance in metres on a 6371 km sphere, rounded to 2 places. A 0.001 degree change
     * of latitude gives about 111.19 m. Unparsable input returns 0.0.
     */
    private Double calculateDistance(String sLatitude, String sLongitude, String eLatitude, String eLongitude) {
        try {
            LatLng latLng1 = new LatLng(Double.valueOf(sLatitude), Double.valueOf(sLongitude));
            LatLng latLng2 = new LatLng(Double.valueOf(eLatitude), Double.valueOf(eLongitude));

            double earthRadius = 6371; //in Km

            double dLat = Math.toRadians(latLng2.latitude - latLng1.latitude);
            double dLng = Math.toRadians(latLng2.longitude - latLng1.longitude);

            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(latLng1.latitude)) * Math.cos(Math.toRadians(latLng2.latitude)) *
                            Math.sin(dLng / 2) * Math.sin(dLng / 2);

            double c = 2 * Math.asin(Math.sqrt(a));
            double distanceInMeters = earthRadius * c / 1 * 1000;

            return roundDecimal(distanceInMeters, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for high-accuracy fixes every 100 ms, but only if fine location is still granted
        // when the connection completes.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the coordinates are kept, as strings that the next setTempData tick reads.
        location.setProvider(LocationManager.GPS_PROVIDER);
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
    }
}
