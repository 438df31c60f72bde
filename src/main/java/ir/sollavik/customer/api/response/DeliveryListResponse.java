/*
 * Maps a reply whose data key is a bare JSON array of DeliveryItem entries rather than a wrapping
 * object, and is null when that key is absent.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.model.response.DeliveryItem;

public class DeliveryListResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<DeliveryItem> data;

    public ArrayList<DeliveryItem> getData() {
        return data;
    }
}
