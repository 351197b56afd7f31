/* Stand-in for the Google Maps callback (a renderer inside Google Play services, which no machine here has). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
