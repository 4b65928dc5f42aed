/*
 * Shows a fare estimate for a shared ride before it is booked. The pickup and drop coordinates,
 * the ids and the share-ride JSON string all come from the launching intent. When the map is
 * ready, markers and a route are drawn, and the address fields are filled by reverse geocoding.
 * getTariff fetches the fare from the server and fills the fare panel. Confirm forwards
 * everything, with the chosen payment type and the estimated price, to SelectShareRideActivity.
 * Three tabs switch which detail panel is visible, and three payment radio buttons are kept
 * exclusive by their listeners.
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.Helpers.DrawRouteMap;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class EstimationShareActivity extends AppCompatActivity {
    TextView edtLocation,edtDest,tvMinFare,tvMinFarePrice,tvAfter,tvAfterKm,tvWait,tvWaitPrice
            ,tvDistance,tvPrice,tvRemarks,tvCancelPromo,tvApplyPromo;
    LinearLayout layoutFareTab,layoutCashTab,layoutPromoTab,layoutFare,layoutCash,layoutPromo;
    EditText edtPromo;
    RadioButton cbCash,cbDebit,cbWallet;
    Button btnConfirm,btnCancel;
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    LatLng Pick_Location,Drop_Location;
    String Home_Id,Tariff_Id,Vehicle_Id;
    /**
     * Stays "0" until a tariff response parses fully, so confirming before that forwards "0" as
     * the estimate.
     */
    String Estimated_Price ="0";

    /**
     * Never parsed here; it is only passed on unchanged to SelectShareRideActivity.
     */
    String shareJsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_share);

        Vehicle_Id =getIntent().getStringExtra("Vehicle_Id");
        Pick_Location =getIntent().getParcelableExtra("Pick_Location");
        Drop_Location =getIntent().getParcelableExtra("Drop_Location");
        Home_Id =getIntent().getStringExtra("Home_Id");
        Tariff_Id =getIntent().getStringExtra("Tariff_Id");
        shareJsonArray = getIntent().getStringExtra("Share_Ride_Array");

        findViewById(R.id.ivBackDest).setOnClickListener(v -> onBackPressed());

        edtLocation=findViewById(R.id.edtLocation);
        edtDest=findViewById(R.id.edtDest);
        btnConfirm=findViewById(R.id.btnConfirm);
        btnCancel=findViewById(R.id.btnCancel);

        layoutFareTab=findViewById(R.id.layoutFareTab);
        layoutCashTab=findViewById(R.id.layoutCashTab);
        layoutPromoTab=findViewById(R.id.layoutPromoTab);

        layoutFare=findViewById(R.id.layoutFare);
        layoutCash=findViewById(R.id.layoutCash);
        layoutPromo=findViewById(R.id.layoutPromo);

        edtPromo=findViewById(R.id.edtPromo);
        tvCancelPromo=findViewById(R.id.tvCancelPromo);
        tvApplyPromo=findViewById(R.id.tvApplyPromo);

        cbDebit=findViewById(R.id.cbDebit);
        cbCash=findViewById(R.id.cbCash);

        tvMinFare=findViewById(R.id.tvMinFare);
        tvMinFarePrice=findViewById(R.id.tvMinFarePrice);
        tvAfter=findViewById(R.id.tvAfter);
        tvAfterKm=findViewById(R.id.tvAfterKm);
        tvWait=findViewById(R.id.tvWait);
        tvWaitPrice=findViewById(R.id.tvWaitPrice);

        tvDistance=findViewById(R.id.tvDistance);
        tvPrice=findViewById(R.id.tvPrice);
        tvRemarks=findViewById(R.id.tvRemarks);
        cbWallet=findViewById(R.id.cbWallet);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Markers and addresses can only be set once the map exists, because addMarker calls mMap.
        // Until this callback runs, the pickup and destination text fields stay empty.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);

            // The route needs both points. Each marker call checks its own point for null, so a
            // missing drop still shows the pickup marker.
            if(Pick_Location!=null&&Drop_Location!=null){
                new DrawRouteMap(EstimationShareActivity.this,mMap,
                                Pick_Location,Drop_Location);
                }
            addMarker(Pick_Location,true);
            addMarker(Drop_Location,false);

        });

        layoutFareTab.setOnClickListener(v -> setLayoutTab("Fare"));

        layoutCashTab.setOnClickListener(v -> setLayoutTab("Cash"));

        layoutPromoTab.setOnClickListener(v -> setLayoutTab("Promo"));
        btnConfirm.setOnClickListener(v -> {
            Intent intent=new Intent(this,SelectShareRideActivity.class);
            intent.putExtra("Share_Ride_Array",shareJsonArray);

            intent.putExtra("Pick_Location",Pick_Location);
            intent.putExtra("Drop_Location",Drop_Location);
            intent.putExtra("Home_Id",Home_Id);
            intent.putExtra("Vehicle_Id",Vehicle_Id);
            intent.putExtra("Tariff_Id",Tariff_Id);
            // Cash is tested first, then debit, and anything else is sent as "Wallet", including
            // the case where no button is checked.
            if(cbCash.isChecked()){
                intent.putExtra("Payment_Type","Cash");
            }else if(cbDebit.isChecked()){
                intent.putExtra("Payment_Type","Card");
            }else {
                intent.putExtra("Payment_Type","Wallet");
            }
            intent.putExtra("Estimated_Price",Estimated_Price);
            // These addresses come from the text fields that addMarker fills after geocoding, so
            // they are empty if the geocoder failed or the map was not ready yet.
            intent.putExtra("Pick_Address",edtLocation.getText().toString().trim());
            intent.putExtra("Drop_Address",edtDest.getText().toString().trim());

            startActivity(intent);

        });
        btnCancel.setOnClickListener(v -> onBackPressed());

        // Running the tab's click listener through performClick makes Fare the panel shown on
        // first display.
        layoutFareTab.performClick();

        // Set before the listeners below are attached, so none of them runs for this initial
        // check.
        cbCash.setChecked(true);

        // Keep the payment options mutually exclusive
        cbCash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a newly checked button clears the others. Those others then fire with isChecked
            // false and do nothing, so the listeners never call each other in a loop.
            if(isChecked){
               cbDebit.setChecked(false);
               cbWallet.setChecked(false);
            }
        });
        cbDebit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                cbCash.setChecked(false);
                cbWallet.setChecked(false);
            }
        });

        cbWallet.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                cbDebit.setChecked(false);
                cbCash.setChecked(false);
            }
        });

        // Called last, after every view is bound, because the response callback writes into the
        // fare text views.
        getTariff();
    }

    /**
     * Sends the tariff id and pickup coordinates. When there is no drop point, the drop latitude
     * and longitude are sent as empty strings rather than left out.
     */
    private void getTariff() {
        HashMap<String,String> map=new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Tariff_Id", Tariff_Id);
        map.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        map.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));

        if(Drop_Location !=null){
            map.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            map.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        }else {
            map.put("Drop_Latitude","");
            map.put("Drop_Longitude","");
        }

        new AsyncTaskImage(this, Services.GET_TARIFF, map, true, response -> {
            try {
                // All keys are read before anything is assigned. If any key is missing, the
                // exception is caught, and neither Estimated_Price nor any view changes.
                JSONObject tariffObject=new JSONObject(response).getJSONObject("Tariff");
                String firstKm=tariffObject.getString("First_Km_Distance_Block");
                String firstPrice=tariffObject.getString("First_Distance_Block_Price");
                String afterKM=tariffObject.getString("Additional_Distance_Price");
                String remark=tariffObject.getString("Remark");
                String price=tariffObject.getString("Price");
                String distance=tariffObject.getString("Distance");
                Estimated_Price=price;
                tvMinFare.setText(getString(R.string.min_fare)+" "+firstKm+" "+getString(R.string.min_fare1));
                tvMinFarePrice.setText(Services.CURRENCY+" "+firstPrice);

                tvAfter.setText(" "+firstKm+" "+getString(R.string.after_km));
                tvAfterKm.setText(Services.CURRENCY+" "+afterKM);

                // The wait row is reused here to show the estimated distance in kilometres.
                tvWait.setText(R.string.estimate_distance);
                tvWaitPrice.setText(distance+" KM");

                tvDistance.setText("xx Seats");
                tvPrice.setText(Services.CURRENCY+" "+price);

                tvRemarks.setText(remark);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Gives the chosen tab its highlight drawable, makes the other two transparent and leaves only
     * the matching panel visible. An unmatched type string changes nothing.
     */
    private void setLayoutTab(String type) {
        switch (type){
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
                layoutCashTab.setBackground(getResources().getDrawable(R.drawable.req_back_3));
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
     * A null point is ignored. Pickup and drop differ only in title and icon and in which address
     * field is filled.
     */
    public void addMarker(LatLng current_latlang, boolean isPickup){
        if(current_latlang!=null){
            if(isPickup){
                mMap.addMarker(new MarkerOptions().position(current_latlang).draggable(false)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                edtLocation.setText(getAddressFromLatLng(current_latlang));
            }else {
                mMap.addMarker(new MarkerOptions().position(current_latlang).draggable(false)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                edtDest.setText(getAddressFromLatLng(current_latlang));
            }

            // Zooms to 15, centred on this point, only while the current zoom is below 15, so a
            // closer view is left as it is.
            if(mMap.getCameraPosition().zoom<15){
                CameraPosition cameraPosition=new CameraPosition.Builder().target(current_latlang)
                        .zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Reverse-geocodes synchronously on the calling thread and asks for a single result. Any
     * failure, such as no result (get(0) throws) or a geocoder error, is caught and yields "".
     */
    private String getAddressFromLatLng(LatLng latLng){
        try {
            Geocoder geocoder=new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude,1);
            int maxLine=addresses.get(0).getMaxAddressLineIndex();
            // With one address line (index 0), locality, admin area and country are appended, with
            // the postal code after a dash, e.g. "line0, city, state, country-code".
            if(maxLine==0){
                return addresses.get(0).getAddressLine(0)+", "+addresses.get(0).getLocality()+", "+
                        addresses.get(0).getAdminArea()+", "+addresses.get(0).getCountryName()+"-"+
                        addresses.get(0).getPostalCode();
            }else {
                StringBuilder address= new StringBuilder();

                // With maxLine 2 this builds "l0, l1, l2", with no comma after the last line. If
                // getMaxAddressLineIndex returns -1, the loop is skipped and "" is returned.
                for(int i =0;i<=maxLine;i++){
                    address.append(addresses.get(0).getAddressLine(i));
                    if(i!= addresses.get(0).getMaxAddressLineIndex()){
                        address.append(", ");
                    }
                }
                return address.toString();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


}
