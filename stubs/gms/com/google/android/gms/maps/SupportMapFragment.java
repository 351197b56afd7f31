/*
 * Stand-in for the Google Maps fragment (a renderer inside Google Play services, which no machine here has).
 * Its view is an empty frame on which the map draws only the info window of a marker, in its centre.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private FrameLayout mapView;
    private GoogleMap googleMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (googleMap == null)
            googleMap = new GoogleMap(mapView);
        // Calls back before returning, unlike the real fragment.
        callback.onMapReady(googleMap);
    }
}
