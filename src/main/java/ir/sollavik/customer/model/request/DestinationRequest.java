/*
 * Pairs an id with a nested AddressRequest under "destination"; both are null until set, and Gson
 * leaves null keys out.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class DestinationRequest {
    @SerializedName("id")
    private String id;

    @SerializedName("destination")
    private AddressRequest destination;

    public void setDestination(AddressRequest destination) {
        this.destination = destination;
    }

    public void setId(String id) {
        this.id = id;
    }
}
