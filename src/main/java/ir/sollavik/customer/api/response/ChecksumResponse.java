package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class ChecksumResponse extends BaseResponse {

    @SerializedName("data")
    private StatusData data;

    public StatusData getData() {
        return data;
    }

    public class StatusData {

        @SerializedName("id")
        private String id;

        /**
         * Status is text here, unlike the int in GiftResponse, so compare it as a
         * string.
         */
        @SerializedName("status")
        private String status;

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }
    }
}
