/*
 * Body with one "mobile" string, empty by default and readable back through its getter.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class MobileRequest {
    @SerializedName("mobile")
    private String mobile = "";

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
