/*
 * Generic reply read from JSON: a result string and a message, each null when its key is missing.
 */
package ir.sollavik.customer.model.response;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    public String getResult() {
        return this.result;
    }

    public String getMessage() {
        return this.message;
    }
}
