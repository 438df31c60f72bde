/*
 * Same JSON shape as FcmTokenRequest: one "fcm_token" string, empty until set.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class PushTokenRequest {

    @SerializedName("fcm_token")
    private String fcmToken = "";

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
