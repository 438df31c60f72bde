/*
 * Body describing a delivery: origin, destination, insurance and return flags, and price, all as
 * strings. Every field starts empty, so unset ones still appear as empty strings in the JSON. Only
 * setters exist.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class DeliveryRequest {

    @SerializedName("origin")
    private String origin = "";

    @SerializedName("destination")
    private String destination = "";

    /**
     * The flags are strings, so the caller chooses the encoding the server receives.
     */
    @SerializedName("has_insurance")
    private String hasInsurance = "";

    @SerializedName("has_return")
    private String hasReturn = "";

    @SerializedName("price")
    private String price = "";

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setHasInsurance(String hasInsurance) {
        this.hasInsurance = hasInsurance;
    }

    public void setHasReturn(String hasReturn) {
        this.hasReturn = hasReturn;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
