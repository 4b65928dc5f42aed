/*
 * Shows the user's fleet vehicles as markers on a Google map and reloads them every 300000 ms
 * (five minutes). onCreate requests the map asynchronously and calls callMethod, which loads the
 * fleet at once and schedules a repeating Runnable on the shared handler. onResume restarts that
 * delay and onDestroy removes it. Each getFleet response clears the map and rebuilds three lists
 * indexed alike (markers, driver ids, registration numbers). The info window adapter looks up a
 * tapped marker's index in those lists to show its details and open DriverDetailsActivity.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.Adapters.VehicleAdapterT;
import com.ixbera.app.DataUtils.VehicleUtils;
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
public class FleetActivity extends AppCompatActivity {

    SupportMapFragment mapFragment;
    GoogleMap mMap;
    TextView tvLayer, tvDate, tvMsg;
    RecyclerView rvVehicle;
    ArrayList<Bitmap> bitList;
    ArrayList<VehicleUtils> vehicleList;
    /**
     * Kept index-aligned with driverIdList and driverRegList: entry i of each list describes the
     * same driver, and displayView depends on this to map a marker back to its driver.
     */
    ArrayList<Marker> driverVehicleMakerList;
    ArrayList<String> driverIdList, driverRegList;
    /**
     * Created when the activity is constructed on the main thread, so the refresh Runnable also
     * runs there and can touch views and the map.
     */
    final Handler handler = new Handler();
    Runnable runnable;
    /**
     * Refresh period in milliseconds: 300000 / 1000 / 60 = 5 minutes.
     */
    int REFRESH_TIME = 300000;
    ImageView ivRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fleet);

        if(new SharedPrefs(this).getUserType().equals("Driver")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.ivBack).setOnClickListener(v -> this.onBackPressed());
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.fleet_details);

        tvLayer = findViewById(R.id.tvLayer);
        tvDate = findViewById(R.id.tvDate);
        ivRefresh = findViewById(R.id.ivRefresh);
        tvMsg = findViewById(R.id.tvMsg);
        rvVehicle = findViewById(R.id.rvVehicle);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        rvVehicle.setHasFixedSize(true);
        rvVehicle.setLayoutManager(new GridLayoutManager(this, 6));
        // The map arrives asynchronously and mMap stays null until this callback runs, which is
        // why clearAllVehicleMarkers checks it.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            mMap.setInfoWindowAdapter(new InfoWinAdapter());
        });

        // Starts the first load and the periodic refresh.
        callMethod();

        // A manual refresh clears the markers at once and requests the fleet again; the periodic
        // timer keeps its own schedule.
        ivRefresh.setOnClickListener(v->{
            clearAllVehicleMarkers();
            getFleet();
        });
    }

    /**
     * Status "0" shows the server message and the overlay layer over the map, and hides the expiry
     * date and the refresh icon. Any other status hides the overlay and shows the formatted
     * Fleet_Expiry_Date. In both cases the user list is still drawn, but all four top-level keys
     * must be present or the callback stops before drawing.
     */
    private void getFleet() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.FLEET, params, true, response -> {
            try {
                JSONObject js = new JSONObject(response);
                JSONArray Arr = js.getJSONArray("Users");
                String Status = js.getString("Status");
                String msg = js.getString("Message");
                String Fleet_Expiry_Date = js.getString("Fleet_Expiry_Date");

                if (Status.equals("0")) {
                    tvMsg.setText(msg);
                    tvMsg.setVisibility(View.VISIBLE);
                    tvLayer.setVisibility(View.VISIBLE);

                    tvDate.setVisibility(View.INVISIBLE);
                    ivRefresh.setVisibility(View.INVISIBLE);
                } else {
                    tvMsg.setVisibility(View.GONE);
                    tvLayer.setVisibility(View.GONE);

                    tvDate.setVisibility(View.VISIBLE);
                    ivRefresh.setVisibility(View.VISIBLE);

                    tvDate.setText("Fleet Expire on " + convertDate(Fleet_Expiry_Date));
                }

                // The lists are replaced and the map is cleared before drawing, so markers and
                // lists start empty together and their indexes stay aligned.
                driverVehicleMakerList = new ArrayList<>();
                driverIdList = new ArrayList<>();
                driverRegList = new ArrayList<>();
                clearAllVehicleMarkers();

                for (int i = 0; i < Arr.length(); i++) {
                    JSONObject obj = Arr.getJSONObject(i);

                    String User_Id = obj.getString("User_Id");
                    String Latitude = obj.getString("Latitude");
                    String Longitude = obj.getString("Longitude");
                    String Vehicle_Reg_Number = obj.getString("Vehicle_Reg_Number");

                    // A user with an empty latitude or longitude gets no marker and no list entry,
                    // so the three lists keep the same length. A coordinate that is not a number
                    // throws and ends the loop, leaving only the markers added so far.
                    if (!Latitude.equals("") && !Longitude.equals("")) {
                        driverIdList.add(User_Id);
                        driverRegList.add(Vehicle_Reg_Number);

                        LatLng latLng = new LatLng(Double.valueOf(Latitude), Double.valueOf(Longitude));
                        driverVehicleMakerList.add(addDriverVehicleMarker(latLng));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Clears the whole map once it is ready, then removes each tracked marker. If no response has
     * arrived yet, the list is null and the method returns early.
     */
    private void clearAllVehicleMarkers() {
        if (mMap != null) {
            mMap.clear();
        }
        if (driverVehicleMakerList == null) {
            return;
        }
        for (Marker mk : driverVehicleMakerList) {
            mk.remove();
        }
    }

    /**
     * Turns "yyyy-MM-dd" into "dd MMM yyyy" with English month abbreviations. A parse failure is
     * logged and returns an empty string, so the label reads "Fleet Expire on " with nothing after
     * it.
     */
    public String convertDate(String fromDate) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date outgoingDate = parser.parse(fromDate);
            SimpleDateFormat formatterID = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            return formatterID.format(outgoingDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * When the camera is farther out than zoom 15, it animates to this marker at zoom 15; at 15 or
     * closer, the marker is added without moving the camera.
     */
    private Marker addDriverVehicleMarker(LatLng latLng) {
        if (mMap.getCameraPosition().zoom < 15.0F) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng).zoom(15.0F).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        return mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_fleet_gps)));
    }

    /**
     * getInfoWindow returns null, so the map keeps its default frame and calls getInfoContents.
     * That fills one view, inflated once from info_win_1, which is reused for every marker.
     */
    public class InfoWinAdapter implements GoogleMap.InfoWindowAdapter {
        @SuppressLint("InflateParams")
        private View infoWindow = getLayoutInflater().inflate(R.layout.info_win_1, null);

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            displayView(marker);
            return infoWindow;
        }

        @SuppressLint("SetTextI18n")
        private void displayView(Marker marker) {
            TextView tvTitle = infoWindow.findViewById(R.id.tvTitle);
            TextView tvAddress = infoWindow.findViewById(R.id.tvAddress);

            // Searches the marker list linearly. The matching index gives the registration number
            // for the title and the driver id for the second line.
            for (int i = 0; i < driverVehicleMakerList.size(); i++) {
                if ((driverVehicleMakerList.get(i)).equals(marker)) {
                    tvTitle.setText(driverRegList.get(i));
                    tvAddress.setText(driverIdList.get(i));

                    String driverId = driverIdList.get(i);

                    // Replaces the map's single info-window click listener each time a window is
                    // shown, so a tap opens details for the driver whose window was opened last.
                    // The tap stops the periodic refresh first, and onResume schedules it again on
                    // return.
                    mMap.setOnInfoWindowClickListener(marker1 -> {
                        if(runnable!=null){
                            handler.removeCallbacks(runnable);
                        }
                        Intent intent = new Intent(FleetActivity.this, DriverDetailsActivity.class);
                        intent.putExtra("Request", false);
                        intent.putExtra("Driver_Id", driverId);
                        startActivity(intent);
                    });
                }
            }
        }
    }

    /**
     * Schedules the Runnable for one REFRESH_TIME from now and also loads immediately. Each run
     * reloads and schedules itself again, giving a five-minute cycle.
     */
    void callMethod() {
        runnable = new Runnable() {
            @Override
            public void run() {
                getFleet();
                handler.postDelayed(this, REFRESH_TIME);
            }
        };

        handler.postDelayed(runnable, REFRESH_TIME);
        getFleet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the Runnable before posting it again leaves one pending run and restarts the
        // countdown, so the next automatic refresh is a full five minutes after resuming.
        if(runnable!=null){
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, REFRESH_TIME);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending run so the handler does not call getFleet after the activity is
        // destroyed.
        if(runnable!=null){
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Loads vehicle types from VEHICLE_LIST with an empty Home_Name and prefixes each icon name
     * with Services.VEHICLE_IMAGES. The results go into the six-column rvVehicle grid together
     * with an empty bitmap list. The finally block calls callMethod whether or not parsing
     * succeeds.
     */
    public void getVehicleList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Name", "");
        new AsyncTaskImage(this, Services.VEHICLE_LIST, params, true, response -> {
            try {
                JSONObject js = new JSONObject(response);
                JSONArray Arr = js.getJSONArray("Vehicles");
                vehicleList = new ArrayList<>();
                bitList = new ArrayList<>();
                for (int i = 0; i < Arr.length(); i++) {
                    JSONObject obj = Arr.getJSONObject(i);
                    String Vehicle_Id = obj.getString("Vehicle_Id");
                    String Vehicle_Available_Icon = obj.getString("Vehicle_Available_Icon");
                    VehicleUtils vehicleUtils = new VehicleUtils();
                    vehicleUtils.setVehicle_Available_Icon(Services.VEHICLE_IMAGES + Vehicle_Available_Icon);
                    vehicleUtils.setVehicle_Id(Vehicle_Id);
                    vehicleList.add(vehicleUtils);
                }
                rvVehicle.setAdapter(new VehicleAdapterT(this, vehicleList, bitList));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                callMethod();
            }
        });
    }
}
