/* Stand-in for Google Play services' MarkerOptions: what GoogleMap.addMarker places. The fields are
   transient because the app keeps MarkerOptions inside a Gson response model. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private transient LatLng position;
    private transient BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
