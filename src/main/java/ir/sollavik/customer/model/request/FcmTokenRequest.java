/*
 * Body sending a push token under "fcm_token", an empty string until set.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class FcmTokenRequest {

    @SerializedName("fcm_token")
    private String fcmToken = "";

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
