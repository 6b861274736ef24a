// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
