/*
 * Reads data as one key-value OptionItem, not an array as in OptionsResponse.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class ReasonsResponse extends BaseResponse {
    @SerializedName("data")
    private OptionItem data;

    public OptionItem getData() {
        return data;
    }
}
