/*
 * Body with one "referrer_code" string, empty by default, so an unset code is still sent as a key.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class ReferralRequest {
    @SerializedName("referrer_code")
    private String referrerCode = "";

    public String getReferrerCode() {
        return referrerCode;
    }

    public void setReferrerCode(String referrerCode) {
        this.referrerCode = referrerCode;
    }
}
