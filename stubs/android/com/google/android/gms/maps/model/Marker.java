// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Marker. It lives in
// its map's list of markers; remove() takes it out and redraws the map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private final View mapView;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;

    // Made by the stand-in GoogleMap.addMarker.
    public Marker(String id, MarkerOptions options, List<Marker> owner, View mapView) {
        this.id = id;
        this.owner = owner;
        this.mapView = mapView;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
        draggable = options.draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    // Used by the stand-in map view to draw the marker.
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }
}
