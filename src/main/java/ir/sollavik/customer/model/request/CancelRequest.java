/*
 * Request body carrying cancellation reasons as one string under "reasons", empty unless set.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class CancelRequest {

    @SerializedName("reasons")
    private String reasons = "";

    public void setReasons(String reasons) {
        this.reasons = reasons;
    }
}
