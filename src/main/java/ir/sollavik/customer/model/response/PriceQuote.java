/*
 * Gift card entry from JSON, holding the code and each_price strings and an available flag.
 */
package ir.sollavik.customer.model.response;

import com.google.gson.annotations.SerializedName;

public class PriceQuote {
    @SerializedName("code")
    private String code;

    @SerializedName("each_price")
    private String eachPrice;

    /**
     * This field is unannotated, so Gson matches the key "available"; if that key is absent, it
     * stays false until setAvailable.
     */
    private boolean available;

    public String getCode() {
        return this.code;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getEachPrice() {
        return this.eachPrice;
    }

    public boolean isAvailable() {
        return available;
    }
}
