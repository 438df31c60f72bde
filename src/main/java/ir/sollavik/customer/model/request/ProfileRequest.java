/*
 * Profile body with full name, email, mobile and referrer code, each starting as an empty string,
 * so unset fields are sent empty. Only mobile can be read back; the rest are write-only.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class ProfileRequest {

    @SerializedName("fullname")
    private String fullname = "";

    @SerializedName("email")
    private String email = "";

    @SerializedName("mobile")
    private String mobile = "";

    @SerializedName("referrer_code")
    private String referrerCode = "";

    public String getMobile() {
        return mobile;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setReferrerCode(String referrerCode) {
        this.referrerCode = referrerCode;
    }
}
