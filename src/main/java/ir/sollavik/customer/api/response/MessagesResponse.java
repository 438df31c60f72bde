/*
 * Maps a reply whose data key is an array of objects, each holding an id and a message text.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessagesResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<MessageData> data;

    public ArrayList<MessageData> getData() {
        return data;
    }

    public class MessageData {

        @SerializedName("id")
        private String id;

        /**
         * This per-item message is separate from the inherited top-level message of BaseResponse.
         */
        @SerializedName("message")
        private String message;

        public String getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }
    }
}
