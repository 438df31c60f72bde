/*
 * Holds one "message_id" string with a getter and setter; it is null until set, so Gson leaves it
 * out.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class MessageRequest {
    @SerializedName("message_id")
    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
