/*
 * Gson fills result and message from the top-level JSON keys of a reply, and each stays null when
 * its key is missing.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
