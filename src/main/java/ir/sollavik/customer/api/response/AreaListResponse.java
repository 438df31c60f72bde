package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Data is a bare array of AreaItem; null when the key is absent.
 */
public class AreaListResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<AreaItem> data;

    public ArrayList<AreaItem> getData() {
        return data;
    }
}
