/*
 * Gson model with latitude and longitude as strings, read through getters, plus Google Maps marker
 * options, which also map to a JSON key and can be set in code.
 */
package ir.sollavik.customer.model.map;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;

public class MapLocation {
    /**
     * There is no setter for the coordinates, so only Gson fills them.
     */
    @SerializedName("lat")
    private String lat;

    @SerializedName("lng")
    private String lng;

    @SerializedName("markerOptions")
    private MarkerOptions markerOptions;

    public String getLat() {
        return this.lat;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    public String getLng() {
        return this.lng;
    }

    public MarkerOptions getMarkerOptions() {
        return this.markerOptions;
    }
}
