/*
 * Request body sending a single "code" string, null and omitted until set.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class CodeRequest {
    @SerializedName("code")
    private String code;

    public void setCode(String code) {
        this.code = code;
    }
}
