/*
 * Verification body pairing a mobile number with the entered "verify_code" and the "fcm_token",
 * each an empty string until set. The getters allow each value to be read back before the body is
 * sent.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class VerifyCodeRequest {
    @SerializedName("mobile")
    private String mobile = "";

    @SerializedName("verify_code")
    private String verifyCode = "";

    @SerializedName("fcm_token")
    private String fcmToken = "";

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
