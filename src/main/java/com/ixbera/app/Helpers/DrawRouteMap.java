package com.ixbera.app.Helpers;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Draws a route on the map as a polyline from the origin through the legs, in their order, to the
 * destination. The route is the straight path between those points.
 */
public class DrawRouteMap {

    public DrawRouteMap(Context context, GoogleMap mMap, LatLng origin, LatLng dest) {
        this(context, mMap, origin, dest, Color.BLUE, new ArrayList<LatLng>());
    }

    public DrawRouteMap(Context context, GoogleMap mMap, LatLng origin, LatLng dest, int color,
                        ArrayList<LatLng> legs) {
        float width = 5 * context.getResources().getDisplayMetrics().density;
        PolylineOptions options = new PolylineOptions().add(origin).addAll(legs).add(dest)
                .color(color).width(width);
        mMap.addPolyline(options);
    }
}
