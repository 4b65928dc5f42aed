// Stand-in for Google Play services Maps: com.google.android.gms.maps.GoogleMap. It keeps the
// markers, polylines and camera and draws them on a plain light view with a linear projection
// around the camera target (256 dp * 2^zoom per 360 degrees). On that view a tap on a marker is a
// marker click (then its info window shows, and a tap on that is an info-window click), a tap
// elsewhere is a map click, and a long press on a draggable marker followed by a move drags it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private float maxZoom = 21f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private int nextId;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private View infoWindow;
    final MapView view;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once to the new target; Play services animates the move over time.
        camera = new CameraPosition(update.position.target, Math.min(update.position.zoom, maxZoom));
        hideInfoWindow();
        view.invalidate();
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.min(maxZoomPreference, 21f);
    }

    public void setMapType(int type) {
        // Stored but never read by the drawing, so every type looks the same; Play services
        // switches the tiles.
        mapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        // Stored only; no traffic is drawn, unlike Play services.
        trafficEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (content == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            content = text;
        }
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(content);
        frame.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        frame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap icon = marker.getIcon().getBitmap(view.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, (int) (view.x(marker.getPosition()) - frame.getMeasuredWidth() / 2f));
        params.topMargin = Math.max(0, (int) (view.y(marker.getPosition()) - icon.getHeight() - frame.getMeasuredHeight()));
        // The window is a live child view, so its own touch handling works; Play services draws it
        // as a still image and reports only a click on the whole window.
        view.addView(frame, params);
        infoWindow = frame;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    class MapView extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Marker pressed;
        private float downX, downY;
        private boolean moved, dragging;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE8ECE4);
            setWillNotDraw(false);
        }

        private float scale() {
            return 256f * getResources().getDisplayMetrics().density * (float) Math.pow(2, camera.zoom) / 360f;
        }

        float x(LatLng p) {
            return getWidth() / 2f + (float) ((p.longitude - camera.target.longitude) * scale());
        }

        float y(LatLng p) {
            return getHeight() / 2f - (float) ((p.latitude - camera.target.latitude) * scale());
        }

        private LatLng at(float x, float y) {
            return new LatLng(camera.target.latitude - (y - getHeight() / 2f) / scale(),
                    camera.target.longitude + (x - getWidth() / 2f) / scale());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                List<LatLng> points = line.getPoints();
                for (int i = 1; i < points.size(); i++) {
                    canvas.drawLine(x(points.get(i - 1)), y(points.get(i - 1)), x(points.get(i)), y(points.get(i)), paint);
                }
            }
            for (Marker marker : markers) {
                Bitmap icon = marker.getIcon().getBitmap(getContext());
                canvas.drawBitmap(icon, x(marker.getPosition()) - icon.getWidth() / 2f,
                        y(marker.getPosition()) - icon.getHeight(), null);
            }
        }

        // The top-most marker whose icon (anchored at its bottom centre) holds the point.
        private Marker markerAt(float px, float py) {
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                Bitmap icon = marker.getIcon().getBitmap(getContext());
                float mx = x(marker.getPosition());
                float my = y(marker.getPosition());
                if (Math.abs(px - mx) <= icon.getWidth() / 2f && py <= my && py >= my - icon.getHeight()) {
                    return marker;
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    pressed = markerAt(downX, downY);
                    moved = false;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        moved = true;
                        // Drag starts on the first move past the touch slop after the long-press
                        // timeout; Play services starts it, with onMarkerDragStart, at the long
                        // press itself, before any move.
                        dragging = pressed != null && pressed.isDraggable()
                                && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                        if (dragging) {
                            hideInfoWindow();
                            if (markerDragListener != null) {
                                markerDragListener.onMarkerDragStart(pressed);
                            }
                        }
                    }
                    // A move that is not a drag does nothing here, where the real map pans.
                    if (dragging) {
                        pressed.setPosition(at(event.getX(), event.getY()));
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDrag(pressed);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragging = false;
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDragEnd(pressed);
                        }
                    } else if (!moved) {
                        if (pressed != null) {
                            if (markerClickListener == null || !markerClickListener.onMarkerClick(pressed)) {
                                // Only the info window opens; in Play services the default also
                                // moves the camera to the marker.
                                showInfoWindow(pressed);
                            }
                        } else {
                            hideInfoWindow();
                            if (mapClickListener != null) {
                                mapClickListener.onMapClick(at(event.getX(), event.getY()));
                            }
                        }
                    }
                    return true;
                // Other actions, such as a second finger, are consumed with no effect, while the
                // real map zooms and rotates on them.
                default:
                    return true;
            }
        }
    }
}
