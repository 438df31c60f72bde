/*
 * Response whose "array" key holds a list of CancelReason items; the list is null when the key is
 * absent.
 */
package ir.sollavik.customer.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ItemListResponse {
    @SerializedName("array")
    private ArrayList<CancelReason> items;

    public ArrayList<CancelReason> getItems() {
        return this.items;
    }
}
