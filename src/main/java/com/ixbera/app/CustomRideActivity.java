/*
 * Lets the user choose a vehicle brand and model and returns the choice to the screen that opened
 * it. The vehicle id and any earlier brand and model come in as intent extras. The id is posted to
 * the brand-model endpoint, and the brand and model spinners are filled from the response. Each
 * spinner has a "Select" placeholder at index 0 and starts on the earlier value when it appears.
 * Done returns both choices as result extras.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class CustomRideActivity extends AppCompatActivity {
    Spinner spVehicleBrand, spVehicleModel;
    Button btnDone;

    /**
     * Vehicle_Id is posted to the server. The other two are the earlier choices, used only to
     * preselect the spinners.
     */
    String Vehicle_Id, Vehicle_Brand_, Brand_Model_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_ride);

        Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
        Vehicle_Brand_ = getIntent().getStringExtra("Vehicle_Brand");
        Brand_Model_ = getIntent().getStringExtra("Brand_Model");
        // The "_" suffix makes an empty or null extra visible in the log.
        Log.e("Vehicle_Brand_", Vehicle_Brand_ + "_");
        Log.e("Brand_Model_", Brand_Model_ + "_");

        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());

        spVehicleBrand = findViewById(R.id.spVehicleBrand);
        spVehicleModel = findViewById(R.id.spVehicleModel);
        btnDone = findViewById(R.id.btnDone);

        btnDone.setOnClickListener(view -> {
            Intent intent = new Intent();
            // A missing selection or the "Select" placeholder is returned as an empty string, so
            // the caller can tell that no brand or model was chosen.
            intent.putExtra("Vehicle_Brand",
                    spVehicleBrand.getSelectedItem() == null || spVehicleBrand.getSelectedItem().toString().equals("Select") ? "" : spVehicleBrand.getSelectedItem().toString());
            intent.putExtra("Brand_Model",
                    spVehicleModel.getSelectedItem() == null || spVehicleModel.getSelectedItem().toString().equals("Select") ? "" : spVehicleModel.getSelectedItem().toString());
            // Only Done sets a result. Leaving with Back returns without one, which Android
            // reports to the caller as cancelled.
            setResult(RESULT_OK, intent);
            finish();
        });

        getBrandModel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void getBrandModel() {
        HashMap<String, String> post = new HashMap<>();
        post.put("Accesskey", Services.Accesskey);
        post.put("Vehicle_Id", Vehicle_Id);

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(CustomRideActivity.this, Services.GET_BRAND_MODEL, post,
                true, result -> {
            try {
                JSONObject object = new JSONObject(result);

                // Each array is optional in the response; when one is absent, its spinner keeps no
                // adapter.
                if (object.has("Vehicle_Brand")) {
                    JSONArray Vehicle_Brand = object.getJSONArray("Vehicle_Brand");
                    ArrayList<String> Vehicles = new ArrayList<>();
                    int position = 0;
                    Vehicles.add("Select");
                    for (int i = 0; i < Vehicle_Brand.length(); i++) {
                        String brand = Vehicle_Brand.getString(i);
                        // The loop index i is shifted by one because "Select" takes slot 0. For
                        // example, with brands [X, Y] and earlier brand "Y", position becomes 2.
                        // When no brand matches, position stays 0 and the placeholder is shown. If
                        // a name appears twice, the last match wins.
                        if (!Vehicle_Brand_.equals("") && brand.equals(Vehicle_Brand_)) {
                            position = i + 1;
                        }
                        Vehicles.add(brand);
                    }

                    ArrayAdapter<String> adapters = new ArrayAdapter<>(this, R.layout.sp_item, Vehicles);
                    spVehicleBrand.setAdapter(adapters);

                    try {
                        spVehicleBrand.setSelection(position);
                    } catch (Exception ignored) {
                    }
                }

                // The model list is filled once from this response and does not depend on the
                // brand chosen in the other spinner.
                if (object.has("Brand_Model")) {
                    JSONArray brand_model = object.getJSONArray("Brand_Model");
                    ArrayList<String> brandModel = new ArrayList<>();
                    int position = 0;
                    brandModel.add("Select");
                    for (int i = 0; i < brand_model.length(); i++) {
                        String brand = brand_model.getString(i);
                        // Same offset as the brand list: the index of a match is i + 1, and 0
                        // means no earlier model.
                        if (!Brand_Model_.equals("") && brand.equals(Brand_Model_)) {
                            position = i + 1;
                        }
                        brandModel.add(brand);
                    }

                    ArrayAdapter<String> adapters = new ArrayAdapter<>(this, R.layout.sp_item, brandModel);
                    spVehicleModel.setAdapter(adapters);
                    try {
                        spVehicleModel.setSelection(position);
                    } catch (Exception ignored) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
