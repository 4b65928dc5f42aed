/*
 * Runs a courier hand-off screen. It loads the signed-in user's courier jobs from the server into
 * a spinner and shows the chosen job's details. The user can record a collection (sender) or a
 * delivery (receiver), each with up to four camera photos, and each submission is tagged with the
 * current location and its geocoded address. onCreate binds the views, starts the fetch and starts
 * location tracking. Selecting a spinner entry fills the form and locks or unlocks each half
 * through enableAll. Camera results go through onActivityResult and setFile into the Image_*
 * fields, and the submit buttons read Sel_Courier_Id, currLatLng, currAddr and those fields to
 * build the upload for updateCourierData.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.DataUtils.CourierUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class CourierActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Latest location fix, written by onLocationChanged. It stays null until the first update
     * arrives, and both submit handlers refuse to send while it is null.
     */
    LatLng currLatLng;
    /**
     * Request code handed to startResolutionForResult for the location-settings dialog. It matches
     * none of the camera codes below, so setFile ignores a result carrying it.
     */
    private final int REQUEST_LOCATION = 10001;
    /**
     * Geocoded address of currLatLng, recomputed on every fix. It is "" before the first fix or
     * when geocoding fails, and it is sent as Collection_Location or Delivery_Location.
     */
    String currAddr = "";
    GoogleApiClient mGoogleApiClient;

    Spinner spCourier;
    LinearLayout layoutCourier;

    TextView tvRef, tvCType, tvDistance, tvCost;
    TextView tvPName, tvPMobile;
    TextView tvRName, tvRMobile;
    TextView tvCWeight;
    TextView tvCAddr; //Courier-Pick-Location
    TextView tvDAddr; //Courier-Drop-Location
    TextView tvCRemarks; // Courier-Remarks
    EditText etSName, etSNIC, etSRemarks; //Sender
    Button btnCSubmit;
    ImageView ivAddC1, ivAddC2, ivAddC3, ivAddC4;

    EditText etRName, etRNIC, etRRemarks; //Receiver
    Button btnDSubmit;
    ImageView ivAddD1, ivAddD2, ivAddD3, ivAddD4;

    /**
     * Id of the courier entry chosen in the spinner. "0" is the sentinel for nothing selected, and
     * both submit handlers reject it before building a request.
     */
    String Sel_Courier_Id = "0";
    /**
     * Built in the same loop as the spinner's title list, so spinner position n corresponds to
     * element n here; onItemSelected relies on that alignment.
     */
    ArrayList<CourierUtils> courierDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courier);
        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());

        // Resets the selection so a recreated activity starts with both submits blocked until the
        // spinner reports an entry.
        Sel_Courier_Id = "0";
        spCourier = findViewById(R.id.spCourier);
        layoutCourier = findViewById(R.id.layoutCourier);
        // Kept hidden until the server reply carries a Status other than "0" and the job list has
        // been parsed.
        layoutCourier.setVisibility(View.GONE);

        tvRef = findViewById(R.id.tvRef);
        tvCType = findViewById(R.id.tvCType);
        tvDistance = findViewById(R.id.tvDistance);
        tvCost = findViewById(R.id.tvCost);

        tvPName = findViewById(R.id.tvPName);
        tvPMobile = findViewById(R.id.tvPMobile);

        tvRName = findViewById(R.id.tvRName);
        tvRMobile = findViewById(R.id.tvRMobile);

        tvCWeight = findViewById(R.id.tvCWeight);
        tvCAddr = findViewById(R.id.tvCAddr);
        tvDAddr = findViewById(R.id.tvDAddr);
        tvCRemarks = findViewById(R.id.tvCRemarks);

        etSName = findViewById(R.id.etSName);
        etSNIC = findViewById(R.id.etSNIC);
        etSRemarks = findViewById(R.id.etSRemarks);
        btnCSubmit = findViewById(R.id.btnCSubmit);
        ivAddC1 = findViewById(R.id.ivAddC1);
        ivAddC2 = findViewById(R.id.ivAddC2);
        ivAddC3 = findViewById(R.id.ivAddC3);
        ivAddC4 = findViewById(R.id.ivAddC4);

        etRName = findViewById(R.id.etRName);
        etRNIC = findViewById(R.id.etRNIC);
        etRRemarks = findViewById(R.id.etRRemarks);
        btnDSubmit = findViewById(R.id.btnDSubmit);
        ivAddD1 = findViewById(R.id.ivAddD1);
        ivAddD2 = findViewById(R.id.ivAddD2);
        ivAddD3 = findViewById(R.id.ivAddD3);
        ivAddD4 = findViewById(R.id.ivAddD4);
        // Starts the courier fetch. The spinner, the detail views and the enabled state of both
        // halves are filled in from its callback, not here.
        getCourierData();

        // Each photo slot passes its own request code, which comes back in onActivityResult and
        // tells setFile which Image_* field and preview to fill.
        ivAddC1.setOnClickListener(view -> selectImage(REQUEST_C_1));
        ivAddC2.setOnClickListener(view -> selectImage(REQUEST_C_2));
        ivAddC3.setOnClickListener(view -> selectImage(REQUEST_C_3));
        ivAddC4.setOnClickListener(view -> selectImage(REQUEST_C_4));

        ivAddD1.setOnClickListener(view -> selectImage(REQUEST_D_1));
        ivAddD2.setOnClickListener(view -> selectImage(REQUEST_D_2));
        ivAddD3.setOnClickListener(view -> selectImage(REQUEST_D_3));
        ivAddD4.setOnClickListener(view -> selectImage(REQUEST_D_4));

        // On API 23 and later, location permission is checked at runtime, and the client is built
        // only if fine location is already granted. Without it there are no updates, currLatLng
        // stays null, and both submits show the wait-for-location toast. Older versions grant the
        // permission at install, so the client is built directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }
        Services.closeKeyboard(CourierActivity.this, btnCSubmit);

        // Collection submit. The checks run in order and stop at the first failure: a selected
        // courier, a sender name, a sender NIC, then a location fix. For example, with a courier
        // selected and a name typed but the NIC empty, only the sender-NIC toast appears and
        // nothing is sent.
        btnCSubmit.setOnClickListener(view -> {
            String name = etSName.getText().toString().trim();
            String nic = etSNIC.getText().toString().trim();
            String remarks = etSRemarks.getText().toString().trim();

            if (Sel_Courier_Id.equals("0")) {
                Toast.makeText(CourierActivity.this, "Please select from drop down", Toast.LENGTH_LONG).show();
            } else if (name.equals("")) {
                Toast.makeText(CourierActivity.this, "Please provide sender name", Toast.LENGTH_LONG).show();
            } else if (nic.equals("")) {
                Toast.makeText(CourierActivity.this, "Please provide sender nic", Toast.LENGTH_LONG).show();
            } else if (currLatLng == null) {
                Toast.makeText(CourierActivity.this, "Please wait for get your location", Toast.LENGTH_LONG).show();
            } else {
                HashMap<String, String> params = new HashMap<>();
                HashMap<String, File> files = new HashMap<>();

                params.put("Accesskey", Services.Accesskey);
                // "C" marks this as the collection half of the record; the delivery handler sends
                // "D" with its own set of keys.
                params.put("Update_Type", "C");
                params.put("Courier_Id", Sel_Courier_Id);
                params.put("Sender_Name", name);
                params.put("Sender_NIC", nic);
                params.put("Collection_Remarks", remarks);
                params.put("Collection_Location", currAddr);
                params.put("Collection_Longitude", currLatLng == null ? "" : String.valueOf(currLatLng.longitude));
                // Coordinates are sent as decimal strings taken from the last fix, so they
                // describe where the device was when the button was pressed, not where the job's
                // pick location is.
                params.put("Collection_Latitude", currLatLng == null ? "" : String.valueOf(currLatLng.latitude));

                // Only slots that hold a captured photo are attached; an empty slot adds no key to
                // the file map.
                if (Image_C1 != null)
                    files.put("Collection_Image_1", Image_C1);
                if (Image_C2 != null)
                    files.put("Collection_Image_2", Image_C2);
                if (Image_C3 != null)
                    files.put("Collection_Image_3", Image_C3);
                if (Image_C4 != null)
                    files.put("Collection_Image_4", Image_C4);
                updateCourierData(params, files);
            }
        });

        // Delivery submit, mirroring the collection handler with receiver fields, Update_Type "D"
        // and Delivery_* keys. The button is only visible when enableAll unlocked the delivery
        // half for the selected job.
        btnDSubmit.setOnClickListener(view -> {
            String name = etRName.getText().toString().trim();
            String nic = etRNIC.getText().toString().trim();
            String remarks = etRRemarks.getText().toString().trim();

            if (Sel_Courier_Id.equals("0")) {
                Toast.makeText(CourierActivity.this, "Please select from drop down", Toast.LENGTH_LONG).show();
            } else if (name.equals("")) {
                Toast.makeText(CourierActivity.this, "Please provide receiver name", Toast.LENGTH_LONG).show();
            } else if (nic.equals("")) {
                Toast.makeText(CourierActivity.this, "Please provide receiver nic", Toast.LENGTH_LONG).show();
            } else if (currLatLng == null) {
                Toast.makeText(CourierActivity.this, "Please wait for get your location", Toast.LENGTH_LONG).show();
            } else {
                HashMap<String, String> params = new HashMap<>();
                HashMap<String, File> files = new HashMap<>();

                params.put("Accesskey", Services.Accesskey);
                params.put("Update_Type", "D");
                params.put("Courier_Id", Sel_Courier_Id);
                params.put("Receiver_Name", name);
                params.put("Receiver_NIC", nic);
                params.put("Delivery_Remarks", remarks);
                params.put("Delivery_Location", currAddr);
                params.put("Delivery_Longitude", currLatLng == null ? "" : String.valueOf(currLatLng.longitude));
                params.put("Delivery_Latitude", currLatLng == null ? "" : String.valueOf(currLatLng.latitude));

                if (Image_D1 != null)
                    files.put("Delivery_Image_1", Image_D1);
                if (Image_D2 != null)
                    files.put("Delivery_Image_2", Image_D2);
                if (Image_D3 != null)
                    files.put("Delivery_Image_3", Image_D3);
                if (Image_D4 != null)
                    files.put("Delivery_Image_4", Image_D4);
                updateCourierData(params, files);
            }
        });

    }

    /**
     * Creates the Play services client with this activity as its connection callback, so
     * onConnected runs once the asynchronous connect finishes. It then calls gps() to prompt for
     * location settings if the GPS provider is off.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    /**
     * Asks the platform LocationManager whether the GPS provider is enabled. If the service is
     * missing or the check throws, GpsStatus stays false and the settings prompt in enableLoc is
     * shown, so a network-only setup also counts as off.
     */
    public void gps() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean GpsStatus = false;
        try {
            if (locationManager != null) {
                GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!GpsStatus) {
            enableLoc();
        }
    }

    /**
     * Runs a location-settings check for a high-accuracy request. setAlwaysShow(true) asks Play
     * services to show the enable dialog whenever settings need changing. The 30 s and 5 s
     * intervals only shape this check; the updates actually received are requested in onConnected.
     * Nothing happens when the client was never built.
     */
    private void enableLoc() {

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            // Only RESOLUTION_REQUIRED leads to a visible action: it shows the system dialog,
            // whose outcome comes back to onActivityResult with REQUEST_LOCATION. SUCCESS and
            // SETTINGS_CHANGE_UNAVAILABLE just return.
            result.setResultCallback(result1 -> {
                final Status status = result1.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(
                                    CourierActivity.this,
                                    REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            });
        }
    }

    /**
     * Subscribes this activity to fused location updates, so each fix lands in onLocationChanged.
     * The 100 ms interval with balanced-power priority keeps currLatLng and currAddr close to the
     * latest position while the screen is open. Updates are requested only if fine location is
     * granted at this moment.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(100).setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Hands the client and this listener to Services.releaseLocation before the activity is torn
     * down, so location delivery is tied to the screen's lifetime.
     */
    @Override
    protected void onDestroy() {
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    /**
     * Each fix replaces currLatLng and triggers a fresh reverse geocode. The address submitted is
     * therefore the one for the most recent fix, or "" if that lookup failed.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Relabels the fix's provider as GPS on the received Location object. The value is not
        // read anywhere else here.
        location.setProvider(LocationManager.GPS_PROVIDER);
        currLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        currAddr = getAddressFromLatLng(currLatLng);
    }

    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            String addr;
            int maxCount = addresses.get(0).getMaxAddressLineIndex();
            if (maxCount == 0)
                addr = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName()
                        + "-" + addresses.get(0).getPostalCode();
            else {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i <= maxCount; i++) {
                    String tempAddress = addresses.get(0).getAddressLine(i);
                    builder.append(tempAddress);
                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        builder.append(", ");
                    }
                }
                addr = builder.toString(); //This is the complete address.
            }
            return addr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shows a message in a non-cancelable dialog built from popup_share. Only the Ok button is
     * visible, and pressing it dismisses the dialog and leaves the screen through onBackPressed.
     * Used when the server reports no courier data, so the user is sent back instead of staying on
     * an empty form.
     */
    private void showPopup(String msg) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_share, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(popupView);

        TextView tvInfo = popupView.findViewById(R.id.tvInfo);
        Button btnYes = popupView.findViewById(R.id.btnYes);
        Button btnNo = popupView.findViewById(R.id.btnNo);
        tvInfo.setText(msg);

        btnNo.setVisibility(View.GONE);
        btnYes.setText("Ok");
        btnYes.setOnClickListener(view -> {
            dialog.dismiss();
            dialog.cancel();
            onBackPressed();
        });

        btnNo.setOnClickListener(view -> {
            dialog.dismiss();
            dialog.cancel();
        });

        dialog.show();
    }

    /**
     * Posts the access key and the stored user id to GET_COURIER_DATA and handles the JSON reply
     * in the callback. Status "0" shows the server's Message in the exit popup. Any other status
     * reads the Express array into courierDataList and the spinner titles, then installs the
     * selection listener that drives the whole form.
     */
    private void getCourierData() {
        SharedPrefs helper = new SharedPrefs(this);
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("Accesskey", Services.Accesskey);
        postDataParams.put("User_Id", helper.getUserId());
        new AsyncTaskImage(this, Services.GET_COURIER_DATA, postDataParams, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String mStatus = jsonObject.getString("Status");
                String mMessage = jsonObject.getString("Message");
                // Hidden first so that a reply that fails part-way through parsing leaves the form
                // hidden too.
                layoutCourier.setVisibility(View.GONE);
                if (mStatus.equals("0"))
                    showPopup(mMessage);
                else {
                    layoutCourier.setVisibility(View.VISIBLE);
                    ArrayList<String> list = new ArrayList<>();
                    courierDataList = new ArrayList<>();
                    // Every key below is read with getString, which throws when a key is missing.
                    // One incomplete entry therefore aborts the whole list and lands in the catch,
                    // which shows the load-failure toast.
                    JSONArray jsonArray = jsonObject.getJSONArray("Express");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        String title = jsonObject1.getString("Title");
                        String course_id = jsonObject1.getString("Courier_Id");
                        String courier_type = jsonObject1.getString("Courier_Type");
                        String courier_weight = jsonObject1.getString("Courier_Weight");
                        String receiver_name_book_later = jsonObject1.getString("Receiver_Name_Book_Later");
                        String receiver_contact = jsonObject1.getString("Receiver_Contact");
                        String courier_remarks = jsonObject1.getString("Courier_Remarks");
                        String passenger_name = jsonObject1.getString("Passenger_Name");
                        String passenger_mobile_no = jsonObject1.getString("Passenger_Mobile_No");
                        String estimated_distance = jsonObject1.getString("Estimated_Distance");
                        String estimated_price = jsonObject1.getString("Estimated_Price");
                        String drop_locations = jsonObject1.getString("Drop_Locations");
                        String pick_locations = jsonObject1.getString("Pick_Locations");

                        String sender_name = jsonObject1.getString("Sender_Name");
                        String sender_nic = jsonObject1.getString("Sender_NIC");
                        String collection_image_1 = jsonObject1.getString("Collection_Image_1");
                        String collection_image_2 = jsonObject1.getString("Collection_Image_2");
                        String collection_image_3 = jsonObject1.getString("Collection_Image_3");
                        String collection_image_4 = jsonObject1.getString("Collection_Image_4");
                        String collection_remarks = jsonObject1.getString("Collection_Remarks");
                        String collection_date_time = jsonObject1.getString("Collection_Date_Time");

                        String receiver_name = jsonObject1.getString("Receiver_Name");
                        String receiver_nic = jsonObject1.getString("Receiver_NIC");
                        String delivery_image_1 = jsonObject1.getString("Delivery_Image_1");
                        String delivery_image_2 = jsonObject1.getString("Delivery_Image_2");
                        String delivery_image_3 = jsonObject1.getString("Delivery_Image_3");
                        String delivery_image_4 = jsonObject1.getString("Delivery_Image_4");
                        String delivery_remarks = jsonObject1.getString("Delivery_Remarks");
                        String delivery_date_time = jsonObject1.getString("Delivery_Date_Time");

                        list.add(title);
                        CourierUtils obj = new CourierUtils();
                        obj.setCourier_Id(course_id);
                        obj.setCourier_Type(courier_type);
                        obj.setCourier_Weight(courier_weight);
                        obj.setReceiver_Name_Book_Later(receiver_name_book_later);

                        obj.setReceiver_Contact(receiver_contact);
                        obj.setCourier_Remarks(courier_remarks);
                        obj.setPassenger_Name(passenger_name);
                        obj.setPassenger_Mobile_No(passenger_mobile_no);
                        obj.setEstimated_Distance(estimated_distance);

                        obj.setEstimated_Price(estimated_price);
                        obj.setDrop_Locations(drop_locations);
                        obj.setPick_Locations(pick_locations);
                        obj.setSender_Name(sender_name);
                        obj.setSender_NIC(sender_nic);

                        // Stored image names are prefixed with Services.COURIER_IMAGES to form the
                        // addresses Glide loads. An empty name from the server becomes just the
                        // prefix.
                        obj.setCollection_Image_1(Services.COURIER_IMAGES + collection_image_1);
                        obj.setCollection_Image_2(Services.COURIER_IMAGES + collection_image_2);
                        obj.setCollection_Image_3(Services.COURIER_IMAGES + collection_image_3);
                        obj.setCollection_Image_4(Services.COURIER_IMAGES + collection_image_4);
                        obj.setCollection_Remarks(collection_remarks);
                        obj.setCollection_Date_Time(collection_date_time);

                        obj.setReceiver_Name(receiver_name);
                        obj.setReceiver_NIC(receiver_nic);

                        obj.setDelivery_Image_1(Services.COURIER_IMAGES + delivery_image_1);
                        obj.setDelivery_Image_2(Services.COURIER_IMAGES + delivery_image_2);
                        obj.setDelivery_Image_3(Services.COURIER_IMAGES + delivery_image_3);
                        obj.setDelivery_Image_4(Services.COURIER_IMAGES + delivery_image_4);
                        obj.setDelivery_Remarks(delivery_remarks);
                        obj.setDelivery_Date_Time(delivery_date_time);
                        courierDataList.add(obj);
                    }

                    // Setting an adapter on a non-empty list makes the spinner select position 0
                    // and call onItemSelected, so the first job is shown and Sel_Courier_Id is set
                    // without any user action. With an empty Express array, nothing is selected
                    // and both submits stay blocked by the "0" sentinel.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.sp_item, list);
                    spCourier.setAdapter(adapter);
                    spCourier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i1, long l) {
                            // i1 indexes courierDataList directly; this holds because titles and
                            // objects were appended together in the parse loop.
                            CourierUtils obj = courierDataList.get(i1);
                            String course_id = obj.getCourier_Id();
                            String courier_type = obj.getCourier_Type();
                            String receiver_name_book_later = obj.getReceiver_Name_Book_Later();
                            String receiver_contact = obj.getReceiver_Contact();
                            String courier_remarks = obj.getCourier_Remarks();
                            String passenger_name = obj.getPassenger_Name();
                            String passenger_mobile_no = obj.getPassenger_Mobile_No();

                            String drop_locations = obj.getDrop_Locations();
                            String pick_locations = obj.getPick_Locations();

                            String sender_name = obj.getSender_Name();
                            String sender_nic = obj.getSender_NIC();
                            String collection_image_1 = obj.getCollection_Image_1();
                            String collection_image_2 = obj.getCollection_Image_2();
                            String collection_image_3 = obj.getCollection_Image_3();
                            String collection_image_4 = obj.getCollection_Image_4();
                            String collection_remarks = obj.getCollection_Remarks();
                            String collection_date_time = obj.getCollection_Date_Time();

                            String receiver_name = obj.getReceiver_Name();
                            String receiver_nic = obj.getReceiver_NIC();
                            String delivery_image_1 = obj.getDelivery_Image_1();
                            String delivery_image_2 = obj.getDelivery_Image_2();
                            String delivery_image_3 = obj.getDelivery_Image_3();
                            String delivery_image_4 = obj.getDelivery_Image_4();
                            String delivery_remarks = obj.getDelivery_Remarks();
                            String delivery_date_time = obj.getDelivery_Date_Time();

                            // From here on, submits target this job's id. Switching entries
                            // changes the target and resets both photo sets through the enableAll
                            // calls below.
                            Sel_Courier_Id = course_id;
                            tvRef.setText("Ref No. " + course_id);
                            tvCType.setText("Courier Type - " + courier_type);
                            tvDistance.setText(obj.getEstimated_Distance());
                            tvCost.setText(obj.getEstimated_Price());
                            tvCWeight.setText(obj.getCourier_Weight());

                            tvPName.setText(passenger_name);
                            tvPMobile.setText(passenger_mobile_no);

                            tvRName.setText(receiver_name_book_later);
                            tvRMobile.setText(receiver_contact);

                            tvCAddr.setText(pick_locations);
                            tvDAddr.setText(drop_locations);
                            tvCRemarks.setText(courier_remarks);

                            etSName.setText(sender_name);
                            etSNIC.setText(sender_nic);
                            etSRemarks.setText(collection_remarks);
                            // The collection half is editable only while the job has no
                            // Collection_Date_Time. enableAll also clears Image_C1 to Image_C4, so
                            // photos taken for a previously selected job are not sent with this
                            // one.
                            enableAll(collection_date_time.equals(""), true);
                            // These previews show the server's stored photos only. They do not
                            // fill Image_C1 to Image_C4, so a submit attaches only photos taken
                            // after this selection.
                            Glide.with(CourierActivity.this).load(collection_image_1).into(ivAddC1);
                            Glide.with(CourierActivity.this).load(collection_image_2).into(ivAddC2);
                            Glide.with(CourierActivity.this).load(collection_image_3).into(ivAddC3);
                            Glide.with(CourierActivity.this).load(collection_image_4).into(ivAddC4);

                            etRName.setText(receiver_name);
                            etRNIC.setText(receiver_nic);
                            etRRemarks.setText(delivery_remarks);

                            // Example: with both timestamps empty, this call unlocks delivery and
                            // the next lines lock it again. With a collection time set and no
                            // delivery time, delivery stays unlocked. With both set, both halves
                            // end up locked.
                            enableAll(delivery_date_time.equals(""), false);
                            // Delivery stays locked until the collection has been recorded
                            if (collection_date_time.equals(""))
                                enableAll(false, false);

                            Glide.with(CourierActivity.this).load(delivery_image_1).into(ivAddD1);
                            Glide.with(CourierActivity.this).load(delivery_image_2).into(ivAddD2);
                            Glide.with(CourierActivity.this).load(delivery_image_3).into(ivAddD3);
                            Glide.with(CourierActivity.this).load(delivery_image_4).into(ivAddD4);

                            // Rebound on every selection, so the lambda captures the selected
                            // job's passenger number. The dialer opens only after the
                            // PermissionCheck for "CALL" returns true, and an empty number shows a
                            // toast instead.
                            tvPMobile.setOnClickListener(v -> {
                                if (new PermissionCheck(CourierActivity.this, "CALL").checkPermission()) {
                                    if (passenger_mobile_no.equals(""))
                                        Toast.makeText(CourierActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                                    else {
                                        // ACTION_DIAL only prefills the dialer with the number;
                                        // the user still has to place the call.
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + passenger_mobile_no));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(CourierActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });

                            // Same dial flow for the receiver contact, captured from the selected
                            // job.
                            tvRMobile.setOnClickListener(v -> {
                                if (new PermissionCheck(CourierActivity.this, "CALL").checkPermission()) {
                                    if (receiver_contact.equals(""))
                                        Toast.makeText(CourierActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                                    else {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + receiver_contact));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(CourierActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }

                        // Left empty: the previously shown job and Sel_Courier_Id stay in place.
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CourierActivity.this, "Unable to load courier data", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Content address of the capture in progress. selectImage sets it, setFile consumes and clears
     * it, and enableAll clears it, so only one capture can be pending at a time.
     */
    Uri imageUri;
    /**
     * One captured photo per slot, with C for collection and D for delivery. null means no photo
     * was taken for the current selection, and the submit handlers attach only non-null ones.
     */
    File Image_C1, Image_C2, Image_C3, Image_C4, Image_D1, Image_D2, Image_D3, Image_D4;

    /**
     * Camera request codes: 101 to 104 for the collection slots and 201 to 204 for the delivery
     * slots. setFile maps each code back to its field and preview.
     */
    int REQUEST_C_1 = 101, REQUEST_C_2 = 102, REQUEST_C_3 = 103, REQUEST_C_4 = 104;
    int REQUEST_D_1 = 201, REQUEST_D_2 = 202, REQUEST_D_3 = 203, REQUEST_D_4 = 204;

    /**
     * Inserts an empty MediaStore image row and asks the camera to write the photo into it through
     * EXTRA_OUTPUT. The result intent is not used for the image, so the row's address is kept in
     * imageUri for onActivityResult to pick up.
     */
    private void selectImage(int reqCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, reqCode);
    }

    /**
     * Looks up the file path stored in the MediaStore DATA column for the given row, reading the
     * first row of the query, so the captured photo can be wrapped in a File for upload.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(proj[0]);
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * A photo is taken only when the camera reports RESULT_OK and a capture is pending. A
     * cancelled capture leaves imageUri set until the next selectImage or enableAll replaces or
     * clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && imageUri != null) {
            setFile(requestCode, imageUri);
        }
    }

    /**
     * Clears imageUri first so a later result cannot reuse the same row. It then stores the
     * photo's file for the slot matching the code and shows it as that slot's preview. For
     * example, code 203 fills Image_D3 and ivAddD3. A code that matches no slot, such as
     * REQUEST_LOCATION, only clears imageUri.
     */
    public void setFile(int code, Uri uri) {
        imageUri = null;
        if (code == REQUEST_C_1) {
            Image_C1 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_C1).into(ivAddC1);
        } else if (code == REQUEST_C_2) {
            Image_C2 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_C2).into(ivAddC2);
        } else if (code == REQUEST_C_3) {
            Image_C3 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_C3).into(ivAddC3);
        } else if (code == REQUEST_C_4) {
            Image_C4 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_C4).into(ivAddC4);
        } else if (code == REQUEST_D_1) {
            Image_D1 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_D1).into(ivAddD1);
        } else if (code == REQUEST_D_2) {
            Image_D2 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_D2).into(ivAddD2);
        } else if (code == REQUEST_D_3) {
            Image_D3 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_D3).into(ivAddD3);
        } else if (code == REQUEST_D_4) {
            Image_D4 = new File(getRealPathFromURI(uri));
            Glide.with(CourierActivity.this).load(Image_D4).into(ivAddD4);
        }
    }

    /**
     * Locks or unlocks one half of the form, with isCollection choosing the sender side and false
     * choosing the receiver side. flag true makes the name, NIC and photo slots editable and shows
     * the submit button. flag false disables them and makes the button INVISIBLE, which keeps its
     * layout space. The half's captured photos are discarded either way.
     */
    final void enableAll(boolean flag, boolean isCollection) {
        // Drops any pending capture so a camera result that arrives after a selection change is
        // not stored for the new job.
        imageUri = null;
        if (isCollection) {
            Image_C1 = null;
            Image_C2 = null;
            Image_C3 = null;
            Image_C4 = null;

            etSName.setEnabled(flag);
            etSNIC.setEnabled(flag);
            ivAddC1.setEnabled(flag);
            ivAddC2.setEnabled(flag);
            ivAddC3.setEnabled(flag);
            ivAddC4.setEnabled(flag);
            btnCSubmit.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        } else {
            Image_D1 = null;
            Image_D2 = null;
            Image_D3 = null;
            Image_D4 = null;

            etRName.setEnabled(flag);
            etRNIC.setEnabled(flag);
            ivAddD1.setEnabled(flag);
            ivAddD2.setEnabled(flag);
            ivAddD3.setEnabled(flag);
            ivAddD4.setEnabled(flag);
            btnDSubmit.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Uploads the text fields and any photo files to UPDATE_COURIER_DATA and shows the server's
     * Message. Status "1" leaves the screen. Any other status keeps the form and its inputs so the
     * user can correct and resend. A reply that cannot be parsed shows a toast asking the user to
     * check and try again.
     */
    private void updateCourierData(HashMap<String, String> postDataParams, HashMap<String, File> mMap) {
        new AsyncTaskImage(this, Services.UPDATE_COURIER_DATA, mMap, postDataParams, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String mStatus = jsonObject.getString("Status");
                String mMessage = jsonObject.getString("Message");
                Toast.makeText(CourierActivity.this, mMessage, Toast.LENGTH_LONG).show();
                if (mStatus.equals("1"))
                    onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CourierActivity.this, "Unable to confirm the update, please check and try again", Toast.LENGTH_LONG).show();
            }
        });
    }
}
