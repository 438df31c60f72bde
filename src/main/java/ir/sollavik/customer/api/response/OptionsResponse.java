package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Data is a bare array of OptionItem; null when the key is absent.
 */
public class OptionsResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<OptionItem> data;

    public ArrayList<OptionItem> getData() {
        return data;
    }
}
