/*
 * Verification body sending an id, the entered code and a push token, each empty by default with a
 * getter and setter. It differs from VerifyCodeRequest only in naming the user by "id" instead of
 * "mobile".
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class VerificationRequest {
    @SerializedName("id")
    private String id = "";

    @SerializedName("verify_code")
    private String verifyCode = "";

    @SerializedName("fcm_token")
    private String fcmToken = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
