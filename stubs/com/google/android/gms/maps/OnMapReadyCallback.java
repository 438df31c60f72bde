/* Stand-in for Google Play services' OnMapReadyCallback: told the GoogleMap that MapView.getMapAsync asked for. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
