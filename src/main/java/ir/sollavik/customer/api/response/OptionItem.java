package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * A key and its value, as the server sends options.
 */
public class OptionItem {
    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
