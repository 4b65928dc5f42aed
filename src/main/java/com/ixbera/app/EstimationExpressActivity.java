/*
 * Shows the fare estimate for an express trip between a pickup and a drop point passed in the
 * launching Intent, on a map with both points marked and, when both exist, handed to DrawRouteMap.
 * onCreate copies the extras into fields, binds the views and calls getTariff, whose server
 * callback fills the fare section and Estimated_Price. Three tabs share one content area, and
 * setLayoutTab shows one section at a time. A promo code from the promo tab goes to checkPromo,
 * which keeps the returned Discount_Id, while Confirm hands the trip extras on to
 * BookLaterActivity.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.Helpers.DrawRouteMap;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lint's SetTextI18n warning is silenced because getTariff and addMarker build display text by
 * concatenating strings in setText calls.
 */
@SuppressLint("SetTextI18n")
public class EstimationExpressActivity extends AppCompatActivity {

    TextView tvCancelPromo, tvApplyPromo;
    TextView edtLocation, edtDest;
    EditText edtPromo;
    TextView tvMinFare, tvMinFarePrice, tvAfter, tvAfterKm;
    TextView tvWait, tvWaitPrice, tvRemarks;
    TextView tvDistance, tvPrice;

    Button btnConfirm, btnCancel;

    LinearLayout layoutFareTab, layoutCashTab, layoutPromoTab;
    LinearLayout layoutFare, layoutCash, layoutPromo;
    RadioButton cbDebit, cbCash;

    GoogleMap mMap;
    SupportMapFragment mapFragment;

    /**
     * Estimated_Price stays "0" until a tariff response overwrites it. Discount_Id is set to "0"
     * at the end of onCreate and changes only when a promo check returns Status "1".
     */
    String Vehicle_Id, Home_Id, Tariff_Id, Discount_Id, Estimated_Price = "0", Vehicle_Image, Vehicle_Name;
    LatLng Pick_Location, Drop_Location;
    /**
     * Boxed, but always assigned in onCreate because getBooleanExtra falls back to false when the
     * extra is absent.
     */
    Boolean Book_Later;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_express);

        Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
        // Either point is null when its extra is missing. A null drop point is allowed: getTariff
        // sends empty drop coordinates and addMarker skips it. The pickup point must be present,
        // because getTariff reads its coordinates directly.
        Pick_Location = getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = getIntent().getParcelableExtra("Drop_Location");
        Home_Id = getIntent().getStringExtra("Home_Id");
        Tariff_Id = getIntent().getStringExtra("Tariff_Id");
        Book_Later = getIntent().getBooleanExtra("Book_Later", false);
        Vehicle_Image = getIntent().getStringExtra("Vehicle_Image");
        Vehicle_Name = getIntent().getStringExtra("Vehicle_Name");


        findViewById(R.id.ivBackDest).setOnClickListener(view -> onBackPressed());

        edtLocation = findViewById(R.id.edtLocation);
        edtDest = findViewById(R.id.edtDest);

        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);

        layoutFareTab = findViewById(R.id.layoutFareTab);
        layoutCashTab = findViewById(R.id.layoutCashTab);
        layoutPromoTab = findViewById(R.id.layoutPromoTab);

        layoutFare = findViewById(R.id.layoutFare);
        layoutCash = findViewById(R.id.layoutCash);
        layoutPromo = findViewById(R.id.layoutPromo);
        edtPromo = findViewById(R.id.edtPromo);
        tvCancelPromo = findViewById(R.id.tvCancelPromo);
        tvApplyPromo = findViewById(R.id.tvApplyPromo);

        cbDebit = findViewById(R.id.cbDebit);
        cbCash = findViewById(R.id.cbCash);

        tvMinFare = findViewById(R.id.tvMinFare);
        tvMinFarePrice = findViewById(R.id.tvMinFarePrice);
        tvAfter = findViewById(R.id.tvAfter);
        tvAfterKm = findViewById(R.id.tvAfterKm);
        tvWait = findViewById(R.id.tvWait);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvDistance = findViewById(R.id.tvDistance);
        tvPrice = findViewById(R.id.tvPrice);
        tvRemarks = findViewById(R.id.tvRemarks);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, so mMap is null until this callback runs. addMarker
        // dereferences mMap and is only called from inside it.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100f);

            if (Pick_Location != null && Drop_Location != null) {
                new DrawRouteMap(this, mMap, Pick_Location, Drop_Location);
            }

            // The true flag picks the pickup marker and fills edtLocation, and false picks the
            // destination. Drop is added second, so the camera may end up on it.
            addMarker(Pick_Location, true);
            addMarker(Drop_Location, false);
        });

        layoutFareTab.setOnClickListener(view -> setLayoutTab("Fare"));
        layoutCashTab.setOnClickListener(view -> setLayoutTab("Cash"));
        layoutPromoTab.setOnClickListener(view -> setLayoutTab("Promo"));

        // Passes the vehicle, location, home and Book_Later values on exactly as received, plus
        // the vehicle name and image.
        btnConfirm.setOnClickListener(view -> {
            Intent intent = new Intent(this, BookLaterActivity.class);
            intent.putExtra("Vehicle_Id", Vehicle_Id);
            intent.putExtra("Pick_Location", Pick_Location);
            intent.putExtra("Drop_Location", Drop_Location);
            intent.putExtra("Vehicle_Image", Vehicle_Image);
            intent.putExtra("Vehicle_Name", Vehicle_Name);
            intent.putExtra("Home_Id", Home_Id);
            intent.putExtra("Book_Later", Book_Later);
            startActivity(intent);
        });
        btnCancel.setOnClickListener(view -> onBackPressed());

        // Runs the fare tab's listener, registered above, so the screen opens with the fare
        // section visible and its tab highlighted. Calling it before the listeners are set would
        // do nothing.
        layoutFareTab.performClick();
        cbCash.setChecked(true);
        // Starts the tariff request. The fare text views keep their layout defaults until the
        // response arrives.
        getTariff();

        tvApplyPromo.setOnClickListener(view -> {
            String PromoCode = edtPromo.getText().toString().trim();
            // The code was trimmed, so a code of only spaces is rejected here as empty.
            if (PromoCode.equals("")) {
                Toast.makeText(this, "Please provide promo code", Toast.LENGTH_LONG).show();
            } else {
                checkPromo(PromoCode);
            }
        });

        Discount_Id = "0";

    }

    /**
     * Sends the code with the vehicle and current user. The server's Message is toasted whatever
     * the Status. Only Status "1" replaces Discount_Id, and a parse failure leaves the previous
     * value in place.
     */
    private void checkPromo(String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Code", code);
        map.put("Vehicle_Id", Vehicle_Id);
        map.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.CHECK_PROMO_CODE, map, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                String Status = object.getString("Status");

                Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();

                // A missing Discount object with Status "1" throws inside the try, so Discount_Id
                // stays unchanged.
                if (Status.equals("1")) {
                    JSONObject Discount = object.getJSONObject("Discount");
                    Discount_Id = Discount.getString("Discount_Id");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the pickup coordinates and the drop coordinates, or empty strings when there is no
     * drop point, and renders the returned Tariff object.
     */
    private void getTariff() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Tariff_Id", Tariff_Id);
        map.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        map.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        if (Drop_Location != null) {
            map.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            map.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            map.put("Drop_Latitude", "");
            map.put("Drop_Longitude", "");
        }

        new AsyncTaskImage(this, Services.GET_TARIFF, map, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                JSONObject Tariff = object.getJSONObject("Tariff");

                // Every getString throws if its field is absent, which skips all the setText calls
                // below. If the failure comes before Express_Price is read, Estimated_Price stays
                // at its previous value.
                String First_Km_Distance_Block = Tariff.getString("First_Km_Distance_Block");
                String First_Distance_Block_Price = Tariff.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = Tariff.getString("Additional_Distance_Price");
                // Read only to require the field in the response; its value is not shown
                Tariff.getString("Free_Waiting_Min");
                String Remark = Tariff.getString("Remark");
                String Distance = Tariff.getString("Distance");
                String Pick_Charge_Express = Tariff.getString("Pick_Charge_Express");
                Estimated_Price = Tariff.getString("Express_Price");

                // With First_Km_Distance_Block "3", this reads min_fare + " 3 " + min_fare1, and
                // tvAfter below becomes " 3 " + after_km.
                tvMinFare.setText(getString(R.string.min_fare) + " " + First_Km_Distance_Block + " " + getString(R.string.min_fare1));
                tvMinFarePrice.setText(Services.CURRENCY + " " + First_Distance_Block_Price);

                tvAfter.setText(" " + First_Km_Distance_Block + " " + getString(R.string.after_km));
                tvAfterKm.setText(Services.CURRENCY + " " + Additional_Distance_Price);

                // The third row shows the express pickup charge rather than waiting time, although
                // it reuses the wait views.
                tvWait.setText(R.string.pick_charge);
                tvWaitPrice.setText(Services.CURRENCY + " " + Pick_Charge_Express);

                tvDistance.setText(Distance + " KM");
                tvPrice.setText(Services.CURRENCY + " " + Estimated_Price);
                tvRemarks.setText(Remark);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to get fare estimate", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each case gives its own tab a drawable background, makes the other two transparent, and
     * leaves exactly one of the three sections visible. Any other string changes nothing.
     */
    private void setLayoutTab(String s) {
        switch (s) {
            case "Fare":
                layoutFareTab.setBackground(getResources().getDrawable(R.drawable.req_back_1));
                layoutCashTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutPromoTab.setBackgroundColor(getResources().getColor(R.color.trans));

                layoutFare.setVisibility(View.VISIBLE);
                layoutCash.setVisibility(View.GONE);
                layoutPromo.setVisibility(View.GONE);
                break;
            case "Cash":
                layoutFareTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutCashTab.setBackground(getResources().getDrawable(R.drawable.req_back_2));
                layoutPromoTab.setBackgroundColor(getResources().getColor(R.color.trans));

                layoutFare.setVisibility(View.GONE);
                layoutCash.setVisibility(View.VISIBLE);
                layoutPromo.setVisibility(View.GONE);
                break;
            case "Promo":
                layoutFareTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutCashTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutPromoTab.setBackground(getResources().getDrawable(R.drawable.req_back_3));

                layoutFare.setVisibility(View.GONE);
                layoutCash.setVisibility(View.GONE);
                layoutPromo.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A null point is ignored, so neither a marker nor an address is set. The marker's address is
     * looked up synchronously through getAddressFromLatLng.
     */
    public void addMarker(LatLng latLng, boolean flag) {
        if (latLng != null) {
            if (flag) {
                mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .title("Pickup Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));

                edtLocation.setText(getAddressFromLatLng(latLng));
            } else {
                mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .title("Destination Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));

                edtDest.setText(getAddressFromLatLng(latLng));
            }

            // The camera only zooms to 15 on this point when the current zoom is below 15, so a
            // view that is already close is left as it is.
            if (mMap.getCameraPosition().zoom < 15f) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15f).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Uses the platform Geocoder on the calling thread, here the main thread, and asks for at most
     * one result. Any exception, including an empty result list where get(0) throws, yields "".
     */
    private String getAddressFromLatLng(LatLng newlatlng) {
        String s = "";
        try {
            List<Address> addresses;
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(newlatlng.latitude, newlatlng.longitude, 1);

            // This value is -1 when the address has no lines. The else branch then skips its loop
            // and returns "".
            int returnedAddress = addresses.get(0).getMaxAddressLineIndex();

            // A single line is extended with locality, admin area, country and postal code.
            // Missing parts appear as the text "null", for example "Line, null, Region,
            // Country-null".
            if (returnedAddress == 0) {
                s = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " +
                        addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
            } else {
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int j = 0; j <= returnedAddress; j++) {
                    strReturnedAddress.append(addresses.get(0).getAddressLine(j));
                    if (j != addresses.get(0).getMaxAddressLineIndex()) {
                        strReturnedAddress.append(", ");
                    }
                }
                s = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
