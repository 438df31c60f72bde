/*
 * Maps a reply whose data object describes one gift with an id, title, description, icon, on-hold
 * message and status.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class GiftResponse extends BaseResponse {

    @SerializedName("data")
    private GiftData data;

    public GiftData getData() {
        return data;
    }

    /**
     * Each string field stays null when its key is absent from data.
     */
    public class GiftData {

        @SerializedName("id")
        private String id;

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        @SerializedName("icon")
        private String icon;

        @SerializedName("onhold_message")
        private String onholdMessage;

        /**
         * Declared int, unlike the other fields, so Gson leaves it 0 when the key is missing and
         * fails to parse a value that is not numeric.
         */
        @SerializedName("status")
        private int status;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }

        public String getOnholdMessage() {
            return onholdMessage;
        }

        public int getStatus() {
            return status;
        }
    }
}
