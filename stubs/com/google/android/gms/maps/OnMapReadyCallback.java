// Stand-in for Google Maps' OnMapReadyCallback (the Play services map host is not here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
