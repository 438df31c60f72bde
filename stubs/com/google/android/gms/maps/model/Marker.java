/* Stand-in for Google Play services' Marker: a marker GoogleMap.addMarker placed. Nothing is drawn,
   so removing it only marks it removed. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public void remove() {
        removed = true;
    }

    @Override
    public String toString() {
        return "Marker{" + position + (removed ? ", removed}" : "}");
    }
}
