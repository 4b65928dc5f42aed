/*
 * Lets the user set up two instant-booking slots, IB1 and IB2, each with a name, a map location
 * and a set of vehicles, and save or delete them on the server. On create it loads the vehicle
 * list and fills both multi-select spinners. Only then does it call getInstant, so that saved
 * vehicle IDs can be mapped back to names. The setup buttons open IBMapActivity, and
 * onActivityResult stores the picked point and text. Submit validates the slot and sends updateIB,
 * and every successful update reloads both slots. Booking_Id and the two LatLng fields are shared
 * state, written by getInstant or by the map result and read when submitting.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.DataUtils.VehicleUtils;
import com.ixbera.app.Helpers.MultiSpinner;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class IBSetActivity extends AppCompatActivity {

    TextView tvTitle, tvName1, tvName2, tvAddr1, tvAddr2;
    MultiSpinner spVehicle1, spVehicle2;
    Button btnSetup1, btnSetup2, btnSubmit1, btnSubmit2;
    LinearLayout layoutIB1, layoutIB2;
    /**
     * Holds every vehicle from the last VEHICLE_LIST response. It is the only bridge between the
     * spinner's display names and the vehicle IDs the server stores, and it is used in both
     * directions.
     */
    ArrayList<VehicleUtils> vehicleList = new ArrayList<>();
    /**
     * Chosen point of each slot, null until getInstant or a map result sets it. Submit refuses to
     * send while the matching field is null.
     */
    LatLng latLngIB1, latLngIB2;
    /**
     * Booking identifier taken from the INSTANT_BOOKING_GET response and sent back with every
     * updateIB call.
     */
    String Booking_Id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ib_set);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.manage_ib);

        layoutIB1 = findViewById(R.id.layoutIB1);
        layoutIB2 = findViewById(R.id.layoutIB2);

        btnSetup1 = findViewById(R.id.btnSetup1);
        btnSetup2 = findViewById(R.id.btnSetup2);
        spVehicle1 = findViewById(R.id.spVehicle1);
        spVehicle2 = findViewById(R.id.spVehicle2);
        tvName1 = findViewById(R.id.tvName1);
        tvName2 = findViewById(R.id.tvName2);
        tvAddr1 = findViewById(R.id.tvAddr1);
        tvAddr2 = findViewById(R.id.tvAddr2);
        btnSubmit1 = findViewById(R.id.btnSubmit1);
        btnSubmit2 = findViewById(R.id.btnSubmit2);


        findViewById(R.id.ivBack).setOnClickListener(view ->
        {
            onBackPressed();
        });

        // Starts the load chain: the vehicle list first, then getInstant from its finally block.
        getVehicleList();


        btnSetup1.setOnClickListener(view ->
        {
            // Passes the slot's current values so the map screen opens on them; latLngIB1 is still
            // null if no point has been set yet.
            Intent intent = new Intent(IBSetActivity.this, IBMapActivity.class);
            intent.putExtra("type", "IB1");
            intent.putExtra("latLng", latLngIB1);
            intent.putExtra("Addr", tvAddr1.getText().toString());
            intent.putExtra("Name", tvName1.getText().toString());
            // Request code 1010 routes the answer back to slot 1 in onActivityResult.
            startActivityForResult(intent, 1010);
        });

        // Same as slot 1, but request code 1020 ties the answer to the IB2 fields.
        btnSetup2.setOnClickListener(view ->
        {
            Intent intent = new Intent(IBSetActivity.this, IBMapActivity.class);
            intent.putExtra("type", "IB2");
            intent.putExtra("latLng", latLngIB2);
            intent.putExtra("Addr", tvAddr2.getText().toString());
            intent.putExtra("Name", tvName2.getText().toString());
            startActivityForResult(intent, 1020);
        });

        btnSubmit1.setOnClickListener(view ->
        {

            String Name = tvName1.getText().toString();
            String Addr = tvAddr1.getText().toString();
            // The spinner's selection comes back as one comma-separated string of names.
            // TextUtils.split returns an empty array for an empty string, so no selection yields
            // an empty ID list and the third check below fails.
            String[] selectedVehicleNames = TextUtils.split(spVehicle1.getSelectedItemsAsString(), ",");
            ArrayList<String> selectedVehicleNameList = new ArrayList<>(Arrays.asList(selectedVehicleNames));

            ArrayList<String> selectedVehicleIdList = new ArrayList<>();

            // Converts names back to IDs by exact match against vehicleList; if two vehicles share
            // a name, both IDs are sent. Example: a selection of "Sedan,Van" with vehicles
            // 4=Sedan, 7=Van and 9=Bus gives IDs [4, 7], which are joined and sent as "4,7".
            for (int i = 0; i < vehicleList.size(); i++) {
                if (selectedVehicleNameList.contains(vehicleList.get(i).getVehicle_Name())) {
                    selectedVehicleIdList.add(vehicleList.get(i).getVehicle_Id());
                }
            }


            // Checks run in this order and only the first failure is shown: the name, then the
            // address together with a chosen point, then at least one vehicle.
            if (Name.equals("")) {
                Toast.makeText(this, "Please provide name", Toast.LENGTH_LONG).show();
            } else if (Addr.equals("") || latLngIB1 == null) {
                Toast.makeText(this, "Please set location", Toast.LENGTH_LONG).show();
            } else if (selectedVehicleIdList.size() == 0) {
                Toast.makeText(this, "Please select at least one vehicle", Toast.LENGTH_LONG).show();
            } else {
                // Coordinates are sent as decimal strings, and isUpdate true makes updateIB send
                // Delete=No.
                updateIB("IB1", TextUtils.join(",", selectedVehicleIdList), String.valueOf(latLngIB1.latitude), String.valueOf(latLngIB1.longitude), Addr, Name, true);
            }
        });


        // Mirror of the slot 1 submit, reading the IB2 views, spinner and latLngIB2.
        btnSubmit2.setOnClickListener(view ->
        {
            String Name = tvName2.getText().toString();
            String Addr = tvAddr2.getText().toString();

            String[] selectedVehicleNames = TextUtils.split(spVehicle2.getSelectedItemsAsString(), ",");
            ArrayList<String> selectedVehicleNameList = new ArrayList<>(Arrays.asList(selectedVehicleNames));

            ArrayList<String> selectedVehicleIdList = new ArrayList<>();

            for (int i = 0; i < vehicleList.size(); i++) {
                if (selectedVehicleNameList.contains(vehicleList.get(i).getVehicle_Name())) {
                    selectedVehicleIdList.add(vehicleList.get(i).getVehicle_Id());
                }
            }


            if (Name.equals("")) {
                Toast.makeText(this, "Please provide name", Toast.LENGTH_LONG).show();
            } else if (Addr.equals("") || latLngIB2 == null) {
                Toast.makeText(this, "Please set location", Toast.LENGTH_LONG).show();
            } else if (selectedVehicleIdList.size() == 0) {
                Toast.makeText(this, "Please select at least one vehicle", Toast.LENGTH_LONG).show();
            } else {
                updateIB("IB2", TextUtils.join(",", selectedVehicleIdList), String.valueOf(latLngIB2.latitude), String.valueOf(latLngIB2.longitude), Addr, Name, true);
            }

        });

        // The remove icons ask for confirmation before sending a delete for their slot; getInstant
        // shows each icon only when its slot has vehicles.
        findViewById(R.id.ivRemove1).setOnClickListener(view1 ->
        {
            showPopup("IB1");
        });

        findViewById(R.id.ivRemove2).setOnClickListener(view1 ->
        {
            showPopup("IB2");
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK answer updates the slot; any other result leaves the previous point and
        // text untouched.
        if (requestCode == 1010 && resultCode == RESULT_OK) {
            LatLng latLng = data.getParcelableExtra("latLng");
            String Addr = data.getStringExtra("Addr");
            String Name = data.getStringExtra("Name");
            latLngIB1 = latLng;
            tvName1.setText(Name);
            tvAddr1.setText(Addr);
        }

        // Answers with request code 1020 fill the IB2 field and views in the same way.
        if (requestCode == 1020 && resultCode == RESULT_OK) {
            LatLng latLng = data.getParcelableExtra("latLng");
            String Addr = data.getStringExtra("Addr");
            String Name = data.getStringExtra("Name");
            latLngIB2 = latLng;
            tvName2.setText(Name);
            tvAddr2.setText(Addr);
        }
    }

    /**
     * Fetches the user's current instant-booking record and pushes both slots into the views. It
     * depends on vehicleList already being filled, because saved vehicle IDs are turned into
     * spinner names through it. Any ID that is missing from vehicleList is dropped without notice.
     */
    private void getInstant() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(IBSetActivity.this).getUserId());

        new AsyncTaskImage(IBSetActivity.this, Services.INSTANT_BOOKING_GET, params, false, result ->
        {
            // Declared outside the try block so the coordinate parsing after it can still read
            // them.
            String Latitude_1 = "", Longitude_1 = "", Latitude_2 = "", Longitude_2 = "", IB1 = "", IB2 = "", Gps_1 = "", Gps_2 = "";
            try {
                JSONObject defaultObject = new JSONObject(result);
                String Status = defaultObject.getString("Status");
                String Message = defaultObject.getString("Message");
                // Status "1" means the record was returned. Any other status shows the server
                // message and leaves the screen.
                if (Status.equals("1")) {
                    JSONObject catObject = defaultObject.getJSONObject("Instant_Booking");

                    // Kept for updateIB, which sends it back with every save or delete.
                    Booking_Id = catObject.getString("Booking_Id");

                    IB1 = catObject.getString("IB_1_Vehicle_Id");
                    Latitude_1 = catObject.getString("IB_1_Latitude");
                    Longitude_1 = catObject.getString("IB_1_Longitude");
                    Gps_1 = catObject.getString("IB_1_Gps");
                    String Name_1 = catObject.getString("IB_1_Name");

                    IB2 = catObject.getString("IB_2_Vehicle_Id");
                    Latitude_2 = catObject.getString("IB_2_Latitude");
                    Longitude_2 = catObject.getString("IB_2_Longitude");
                    Gps_2 = catObject.getString("IB_2_Gps");
                    String Name_2 = catObject.getString("IB_2_Name");


                    // An empty vehicle ID string marks slot 1 as unset: the remove icon is hidden
                    // and the spinner is cleared. Otherwise IDs such as "4,7" are mapped through
                    // vehicleList to names such as [Sedan, Van], which are then preselected.
                    if (!IB1.equals("")) {
                        String[] selectedVehicleIds = TextUtils.split(IB1, ",");
                        ArrayList<String> selectedVehicleIdList = new ArrayList<>(Arrays.asList(selectedVehicleIds));

                        ArrayList<String> selectedVehicleNameList = new ArrayList<>();

                        for (int i = 0; i < vehicleList.size(); i++) {
                            if (selectedVehicleIdList.contains(vehicleList.get(i).getVehicle_Id())) {
                                selectedVehicleNameList.add(vehicleList.get(i).getVehicle_Name());
                            }
                        }

                        spVehicle1.setSelection(selectedVehicleNameList);
                        findViewById(R.id.ivRemove1).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ivRemove1).setVisibility(View.GONE);
                        spVehicle1.setSelection(new ArrayList<>());
                    }

                    // Same mapping as for slot 1, applied to slot 2 and its remove icon.
                    if (!IB2.equals("")) {
                        String[] selectedVehicleIds = TextUtils.split(IB2, ",");
                        ArrayList<String> selectedVehicleIdList = new ArrayList<>(Arrays.asList(selectedVehicleIds));

                        ArrayList<String> selectedVehicleNameList = new ArrayList<>();

                        for (int i = 0; i < vehicleList.size(); i++) {
                            if (selectedVehicleIdList.contains(vehicleList.get(i).getVehicle_Id())) {
                                selectedVehicleNameList.add(vehicleList.get(i).getVehicle_Name());
                            }
                        }
                        spVehicle2.setSelection(selectedVehicleNameList);
                        findViewById(R.id.ivRemove2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ivRemove2).setVisibility(View.GONE);
                        spVehicle2.setSelection(new ArrayList<>());
                    }

                    // The address views show the server's Gps text for each slot, not the raw
                    // coordinates.
                    tvAddr1.setText(Gps_1);
                    tvAddr2.setText(Gps_2);

                    tvName1.setText(Name_1);
                    tvName2.setText(Name_2);
                } else {
                    Toast.makeText(IBSetActivity.this, Message, Toast.LENGTH_LONG).show();
                    // The return skips the coordinate parsing, since no record was read.
                    onBackPressed();
                    return;
                }
            } catch (Exception e) {
                // A malformed response returns before the coordinates are parsed, so latLngIB1 and
                // latLngIB2 keep whatever they held before.
                e.printStackTrace();
                return;
            }

            // Coordinates may be empty when the booking slot is not set up yet
            try {
                // Double.valueOf throws on an empty string, and the empty catch then leaves the
                // field at its previous value instead of setting it.
                latLngIB1 = new LatLng(Double.valueOf(Latitude_1), Double.valueOf(Longitude_1));
            } catch (Exception e) {
            }
            try {
                latLngIB2 = new LatLng(Double.valueOf(Latitude_2), Double.valueOf(Longitude_2));
            } catch (Exception e) {
            }

        });

    }

    /**
     * Loads all vehicles, rebuilds vehicleList and gives both spinners the same list of names. The
     * finally block calls getInstant whether parsing succeeded or not, so the slots are fetched
     * even when the vehicle list is empty or partial.
     */
    public void getVehicleList() {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Name", "Demo Cab");
        new AsyncTaskImage(IBSetActivity.this, Services.VEHICLE_LIST, params, true, result ->
        {
            try {
                JSONObject defaultObject = new JSONObject(result);
                JSONArray catArray = defaultObject.getJSONArray("Vehicles");
                // The list is replaced only after the Vehicles array has been found, so a response
                // without that array keeps the earlier list.
                vehicleList = new ArrayList<>();
                ArrayList<String> Vehicle_Names = new ArrayList<>();

                for (int i = 0; i < catArray.length(); i++) {
                    JSONObject catObject = catArray.getJSONObject(i);
                    String Vehicle_Id = catObject.getString("Vehicle_Id");
                    String Vehicle_Name = catObject.getString("Vehicle_Name");
                    String Vehicle_Available_Icon = catObject.getString("Vehicle_Available_Icon");
                    String Vehicle_Icon = catObject.getString("Vehicle_Icon");
                    String Vehicle_Icon_Selected = catObject.getString("Vehicle_Icon_Selected");
                    String Vehicle_Icon_Busy = catObject.getString("Vehicle_Icon_Busy");
                    String Tariff_Id = catObject.getString("Tariff_Id");


                    VehicleUtils vehicleUtils = new VehicleUtils();
                    // Icon fields are stored as full URLs by prefixing Services.VEHICLE_IMAGES to
                    // the file names from the response.
                    vehicleUtils.setVehicle_Icon(Services.VEHICLE_IMAGES + Vehicle_Icon);
                    vehicleUtils.setVehicle_Icon_Selected(Services.VEHICLE_IMAGES + Vehicle_Icon_Selected);
                    vehicleUtils.setVehicle_Icon_Busy(Services.VEHICLE_IMAGES + Vehicle_Icon_Busy);
                    vehicleUtils.setVehicle_Available_Icon(Services.VEHICLE_IMAGES + Vehicle_Available_Icon);

                    vehicleUtils.setVehicle_Id(Vehicle_Id);
                    vehicleUtils.setVehicle_Name(Vehicle_Name);
                    vehicleUtils.setTariff_Id(Tariff_Id);
                    vehicleList.add(vehicleUtils);
                    Vehicle_Names.add(Vehicle_Name);
                }


                // Both spinners share one name list in response order, and indices in it line up
                // with vehicleList.
                spVehicle1.setItems(Vehicle_Names);
                spVehicle2.setItems(Vehicle_Names);

                // The listeners do nothing. Selections are read through getSelectedItemsAsString
                // only when a slot is submitted.
                spVehicle1.setListener(new MultiSpinner.OnMultipleItemsSelectedListener() {
                    @Override
                    public void selectedIndices(List<Integer> indices) {

                    }

                    @Override
                    public void selectedStrings(List<String> strings) {

                    }
                });
                spVehicle2.setListener(new MultiSpinner.OnMultipleItemsSelectedListener() {
                    @Override
                    public void selectedIndices(List<Integer> indices) {

                    }

                    @Override
                    public void selectedStrings(List<String> strings) {

                    }
                });

                // Selection in each spinner is capped at 3 through setMaxSelect.
                spVehicle1.setMaxSelect(3);
                spVehicle2.setMaxSelect(3);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                getInstant();
            }
        });
    }

    /**
     * Saves or deletes one slot, named by IB ("IB1" or "IB2"). isUpdate true sends Delete=No with
     * the given values. isUpdate false sends Delete=Yes, and showPopup then passes empty strings
     * for all the other fields. Booking_Id and the stored user ID are added from shared state.
     */
    public void updateIB(String IB, String vehicleIds, String Latitude, String Longitude, String Gps, String Name, boolean isUpdate) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Instant_Booking", IB);
        params.put("IB_Vehicle_Id", vehicleIds);
        params.put("IB_Latitude", Latitude);
        params.put("IB_Longitude", Longitude);
        params.put("IB_Gps", Gps);
        params.put("IB_Name", Name);
        params.put("Booking_Id", Booking_Id);
        params.put("Delete", isUpdate ? "No" : "Yes");
        params.put("User_Id", new SharedPrefs(IBSetActivity.this).getUserId());


        new AsyncTaskImage(IBSetActivity.this, Services.INSTANT_BOOKING_UPDATE, params, true, result ->
        {
            try {
                JSONObject defaultObject = new JSONObject(result);
                String Status = defaultObject.getString("Status");
                String Message = defaultObject.getString("Message");

                // The server message is shown whether the call succeeded or not. Only Status "1"
                // triggers a reload through getInstant, so the views match the stored record.
                Toast.makeText(IBSetActivity.this, Message, Toast.LENGTH_LONG).show();

                if (Status.equals("1")) {
                    getInstant();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        });
    }


    /**
     * Builds a confirmation dialog from popup_share. The dialog is not cancelable, so only its two
     * buttons close it.
     */
    private void showPopup(String IB) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.popup_share, null);
        Dialog dialog = new Dialog(IBSetActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(mView);
        TextView tvInfo = mView.findViewById(R.id.tvInfo);
        Button btnYes = mView.findViewById(R.id.btnYes);

        Button btnNo = mView.findViewById(R.id.btnNo);

        tvInfo.setText("do you want to delete the existing record ?");
        btnNo.setVisibility(View.VISIBLE);
        btnYes.setText("Yes");

        btnYes.setOnClickListener(view ->
        {
            dialog.dismiss();
            dialog.cancel();
            // Deletes the slot by calling updateIB with isUpdate false; the reload after a
            // successful reply then shows the slot without its vehicles.
            updateIB(IB, "", "", "", "", "", false);
        });
        btnNo.setOnClickListener(view ->
        {
            dialog.dismiss();
            dialog.cancel();
        });
        dialog.show();
    }
}
