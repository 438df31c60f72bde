/*
 * Body with a single "id" string, null and omitted until set.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class IdRequest {

    @SerializedName("id")
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
