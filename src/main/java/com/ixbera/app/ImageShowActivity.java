/*
 * Shows either a zoomable image or a map, chosen by the "Url" extra: the literal "map" selects the
 * map layout, and any other value is loaded with Glide into the TouchImageView. The map is
 * requested asynchronously in both cases, but markers and a route are added only in map mode. They
 * come from the "Your" and "Ad" LatLng extras and the "Title" text. addMarker uses mMap, so it
 * only works after the map callback has set that field.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbera.app.Helpers.DrawRouteMap;
import com.ixbera.app.Helpers.TouchImageView;

@SuppressLint("SetTextI18n")
public class ImageShowActivity extends AppCompatActivity {
    GoogleMap mMap;
    SupportMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_zoom);

        String Image_URL = getIntent().getStringExtra("Url");

        ImageView ivClose = findViewById(R.id.ivClose);
        TouchImageView ivTop = findViewById(R.id.ivDoc);
        TextView tvTitle = findViewById(R.id.tvTitle);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);


        if (Image_URL.equals("map")) {
            findViewById(R.id.lMap).setVisibility(View.VISIBLE);
            findViewById(R.id.lZoom).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lMap).setVisibility(View.GONE);
            findViewById(R.id.lZoom).setVisibility(View.VISIBLE);

            // The logo drawable is shown as the thumbnail while the URL loads.
            Glide.with(ImageShowActivity.this)
                    .load(Image_URL)
                    .thumbnail(Glide.with(ImageShowActivity.this).load(R.drawable.logo))
                    .into(ivTop);
        }


        findViewById(R.id.ivBack).setOnClickListener(view1 -> onBackPressed());


        mapFragment.getMapAsync(googleMap ->
        {

            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);

            // The callback also runs in image mode, but there it only sets the map type and the
            // zoom limit.
            if (Image_URL.equals("map")) {
                LatLng latLngIn = getIntent().getParcelableExtra("Your");
                LatLng latLngOut = getIntent().getParcelableExtra("Ad");
                String Ad_Number = getIntent().getStringExtra("Title");

                // A route needs both ends; with only one point, just that point's marker is drawn.
                if (latLngIn != null && latLngOut != null) {
                    new DrawRouteMap(ImageShowActivity.this, mMap, latLngIn, latLngOut);
                }


                // The title reads "Map" when there is no user point and "Navigation" whenever the
                // user's point is present.
                if (latLngIn == null) {
                    tvTitle.setText("Map");
                } else {
                    tvTitle.setText("Navigation");
                }

                addMarker(latLngIn, true, Ad_Number);
                addMarker(latLngOut, false, Ad_Number);
            }
        });

        ivClose.setOnClickListener(view1 -> {
            onBackPressed();
        });
    }

    /**
     * Adds a fixed marker for a non-null point, and skips null points. When isPick is set it uses
     * the pick icon titled "Your Location"; otherwise it uses the drop icon titled with Ad_Number.
     */
    public void addMarker(LatLng latLng, boolean isPick, String Ad_Number) {
        if (latLng != null) {
            if (isPick) {
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Your Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
            } else {
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title(Ad_Number)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
            }


            CameraPosition cameraPosition = mMap.getCameraPosition();
            // Zooms in only when the camera is below level 15, animating to this point at level
            // 15. A view already at 15 or closer is left as it is.
            if (cameraPosition.zoom < 15) {
                CameraPosition cameraPositionInfo = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(15)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionInfo));
            }

        }
    }
}
