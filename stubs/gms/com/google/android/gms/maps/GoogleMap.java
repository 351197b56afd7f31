/*
 * Stand-in for the Google Maps map (a renderer inside Google Play services, which no machine here has).
 * It keeps what the app gives it, as the renderer would: markers, the camera and the listeners.
 * tap() is the one extra member: it is the user's tap on a point of the map.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final ViewGroup mapView;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap(ViewGroup mapView) {
        this.mapView = mapView;
    }

    public void tap(LatLng point) {
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(point);
    }

    public void clear() {
        markers.clear();
        if (mapView != null)
            mapView.removeAllViews();
    }

    /**
     * The position is kept but never drawn.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    // Draws the marker's info window, the adapter's window or its contents, at the centre where the camera puts the marker
    public void showInfoWindow(Marker marker) {
        if (infoWindowAdapter == null || mapView == null || !markers.contains(marker))
            return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null)
            window = infoWindowAdapter.getInfoContents(marker);
        mapView.removeAllViews();
        if (window != null)
            mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Unlike the real map, the camera jumps at once, durationMs is ignored, and onFinish runs
     * before this returns; onCancel is never called.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = update.cameraPosition;
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(cameraPosition);
        if (callback != null)
            callback.onFinish();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
