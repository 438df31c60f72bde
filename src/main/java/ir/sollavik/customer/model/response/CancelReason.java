/*
 * Holds one cancel reason that Gson fills from the JSON keys id and title; absent keys leave the
 * fields null.
 */
package ir.sollavik.customer.model.response;

import com.google.gson.annotations.SerializedName;

public class CancelReason {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
