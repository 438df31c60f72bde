/*
 * Holds one string that Gson fills from the JSON field "id".
 */
package ir.sollavik.customer.model.response;

import com.google.gson.annotations.SerializedName;

public class DeliveryItem {
    @SerializedName("id")
    private String id;

    /**
     * Returns null when the parsed JSON had no "id".
     */
    public String getId() {
        return this.id;
    }
}
